// Stand-in for the GAI app's service, reached through DispatchServiceHelper: checks an embedding answer's dimension.
package kd.ai.gai.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

public class GaiService {

    public Map<String, String> embeddingCheck(String number, String line, int dimension) {
        Map<String, String> result = new HashMap<>();
        String message = null;
        try {
            JSONArray vector = JSON.parseObject(line).getJSONArray("data").getJSONObject(0).getJSONArray("embedding");
            if (vector.size() != dimension) {
                message = String.format("向量维度%d与配置维度%d不一致", vector.size(), dimension);
            }
        } catch (Exception e) {
            message = "无法解析返回结果：" + line;
        }
        result.put("status", String.valueOf(message == null));
        result.put("message", message);
        return result;
    }
}
