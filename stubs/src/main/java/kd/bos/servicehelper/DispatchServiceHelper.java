/*
 * Stand-in for the host platform: calls into other applications. The business systems' checks are
 * answered from table biz_check_result (bizsystem = appId, org = params[0], period = params[1]):
 * a map {"status": c|d|e, "message": text}; with no such row, status "d" and a message saying so.
 */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        QFilter filter = new QFilter("bizsystem", "=", appId);
        filter.and(new QFilter("org", "=", params[0]));
        filter.and(new QFilter("period", "=", String.valueOf(params[1])));
        DynamicObjectCollection rows = QueryServiceHelper.query("biz_check_result", "status,message", filter.toArray());
        Map<String, Object> result = new HashMap<>(2);
        if (rows.isEmpty()) {
            result.put("status", "d");
            result.put("message", "No check outcome was recorded for " + appId + ", org " + params[0] + ", period "
                + params[1] + ".");
        } else {
            DynamicObject row = rows.get(0);
            result.put("status", row.getString("status"));
            result.put("message", row.getString("message"));
        }
        return (T) result;
    }
}
