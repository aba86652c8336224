/* Stand-in for the host platform: whole records (header, entries, sub-entries, multi-value rows) read from the store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.host.Conv;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Records are always read whole, whatever field list is given; references are loaded on first read.
 * A filter on an entry path keeps the records that have a matching row. Nothing is cached: the
 * "FromCache" forms read the store as the others do.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null, 0);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, 0);
    }

    /**
     * The field list is ignored and whole records are built, unlike the platform, which loads only
     * the listed fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return load(Query.ids(entity, filters, orderBy, top).toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = read(type.getName(), pk);
            if (record != null) {
                records.add(record);
            }
        }
        return records.toArray(new DynamicObject[0]);
    }

    /** The record of that id; fails when there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject record = read(entity, pk);
        if (record == null) {
            throw new IllegalArgumentException("No record " + pk + " of " + entity);
        }
        return record;
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] records = load(entity, fields, filters, null, 1);
        return records.length == 0 ? null : records[0];
    }

    /** The record of that id, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return read(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    /** The records that pass the filters, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byId(load(entity, fields, filters));
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] records) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            map.put(record.getPkValue(), record);
        }
        return map;
    }

    private static DynamicObject read(String entity, Object pk) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Long id = Conv.toLong(pk);
        if (id == null || id == 0L || type.getAlias() == null) {
            return null;
        }
        List<DynamicObject> records = read(type, type.getPrimaryKey().getAlias(), id);
        return records.isEmpty() ? null : records.get(0);
    }

    /** The stored rows of a type whose column has that value, with their entries and multi-value rows. */
    private static List<DynamicObject> read(DynamicObjectType type, String column, long value) {
        List<DynamicProperty> props = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                props.add((DynamicProperty) p);
                columns.add(p.getAlias());
            }
        }
        String pk = type.getPrimaryKey().getAlias();
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + type.getAlias() + " WHERE " + column
                + " = ? ORDER BY " + (type instanceof EntryType ? "fseq, " : "") + pk;
        List<DynamicObject> rows = new ArrayList<>();
        for (Row r : Store.query(sql, value)) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < props.size(); i++) {
                props.get(i).setValueFast(row, r.get(i));
            }
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    row.getDynamicObjectCollection(p.getName())
                            .addAll(read(((DynamicCollectionProperty) p).getItemType(), pk, (Long) row.getPkValue()));
                }
            }
            row.getDataEntityState().setFromDatabase(true);
            rows.add(row);
        }
        return rows;
    }
}
