/*
 * Service contract for listing document parsing model services as plain maps.
 */
package kd.ai.aicc.mservice;

import java.util.List;
import java.util.Map;

public interface AiccService {

    /**
     * 文档解析模型服务：number、name、active
     */
    List<Map<String, Object>> getDocParseList();
}
