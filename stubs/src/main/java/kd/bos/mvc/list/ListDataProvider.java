/* Stand-in for the host platform: reads a list's rows (basedata columns as records, one row per entry row). */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityId;

    private String selectFields;

    private QFilter[] filters;

    /** Stand-in: what the list reads, set before each read. */
    public void setQuery(String entityId, String selectFields, List<QFilter> filters) {
        this.entityId = entityId;
        this.selectFields = selectFields;
        this.filters = filters.toArray(new QFilter[0]);
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = Query.rows(entityId, selectFields, filters, null, 0, true);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && i - start < limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
