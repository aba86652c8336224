/* Stand-in for the host platform: plain SQL, run unchanged on the store. */
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.host.Store;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Store.query(sql);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Store.query(sql, params);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Store.update(sql, params);
    }
}
