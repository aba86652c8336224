/* Stand-in for the host platform: flat queries on entities (one row per entry row when entry fields are selected). */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/**
 * Fields are paths like "org.name" or "taskentry.taskstatus", optionally "x as y"; a basedata field
 * alone (or "x_id") gives the id. The order is like "month desc, number".
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Query.rows(entity, fields, filters, orderBy, top, false);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
            int top) {
        return Query.dataSet(entity, fields, filters, orderBy, top);
    }
}
