/*
 * Lists every aicc_service record whose model type is DOC_PARSE, loading only number, name and
 * enable, and turns each record into a map.
 */
package kd.ai.aicc.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AiccServiceImpl implements AiccService {

    @Override
    public List<Map<String, Object>> getDocParseList() {
        DynamicObject[] services = BusinessDataServiceHelper.load("aicc_service", "number,name,enable",
                new QFilter[]{new QFilter("modeltype", "=", ModelType.DOC_PARSE.getValue())});
        List<Map<String, Object>> list = new ArrayList<>(services.length);
        for (DynamicObject service : services) {
            Map<String, Object> map = new HashMap<>();
            map.put("number", service.getString("number"));
            map.put("name", service.getString("name"));
            // active is true only when enable is the string 1; 0, empty and null all give false.
            map.put("active", "1".equals(service.getString("enable")));
            list.add(map);
        }
        return list;
    }
}
