/*
 * Stand-in for the host platform: parameter services. App parameters are the rows of table
 * bos_appparam (app, name, value) of the app; the values "true" and "false" come back as Booleans.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_appparam", "name,value",
                new QFilter[]{new QFilter("app", "=", appParam.getAppId())})) {
            String value = row.getString("value");
            boolean bool = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
            params.put(row.getString("name"), bool ? Boolean.valueOf(value) : value);
        }
        return params;
    }
}
