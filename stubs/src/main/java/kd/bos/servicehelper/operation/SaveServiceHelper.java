/* Stand-in for the host platform: saves whole records (header, entries, sub-entries, multi-value rows) to the store. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Conv;
import kd.bos.host.Store;

/**
 * The header is inserted or updated by id; the rows below it are written anew, keeping their ids.
 * Records and rows without an id (0) get a new one.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            DynamicObjectType type = record.getDataEntityType();
            if (type.getAlias() == null) {
                throw new IllegalArgumentException(type.getName() + " is not stored");
            }
            long id = key(type, record);
            write(type, record, null);
            deleteRows(type, "?", id);
            writeRows(type, record, id);
            record.getDataEntityState().setFromDatabase(true);
        }
        return records;
    }

    private static long key(DynamicObjectType type, DynamicObject row) {
        Long id = Conv.toLong(row.getPkValue());
        if (id == null || id == 0L) {
            id = Store.nextIds(1)[0];
            row.set(type.getPrimaryKey().getName(), id);
        }
        return id;
    }

    /** Writes a header (merged by id) or a row below its owner (inserted). */
    private static void write(DynamicObjectType type, DynamicObject row, Long ownerId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                columns.add(p.getAlias());
                values.add(p instanceof BasedataProp ? ((BasedataProp) p).getId(row) : value(p, row));
            }
        }
        if (ownerId != null) {
            columns.add(type.getParent().getPrimaryKey().getAlias());
            values.add(ownerId);
        }
        Store.update((ownerId == null ? "MERGE INTO " : "INSERT INTO ") + type.getAlias() + " (" + String.join(", ", columns)
                + ")" + (ownerId == null ? " KEY(" + type.getPrimaryKey().getAlias() + ")" : "") + " VALUES ("
                + "?,".repeat(columns.size() - 1) + "?)", values.toArray());
    }

    /** The value to store; empty numbers are stored as 0 and empty flags as false. */
    private static Object value(IDataEntityProperty p, DynamicObject row) {
        Object v = p.getValueFast(row);
        return v != null ? v : ((DynamicProperty) p).emptyValue();
    }

    /** Deletes the rows below the owners that the SQL selects (one "?" for the record id), deepest first. */
    private static void deleteRows(DynamicObjectType type, String owners, long id) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                String rows = item.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " IN (" + owners + ")";
                deleteRows(item, "SELECT " + item.getPrimaryKey().getAlias() + " FROM " + rows, id);
                Store.update("DELETE FROM " + rows, id);
            }
        }
    }

    private static void writeRows(DynamicObjectType type, DynamicObject owner, long ownerId) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                int seq = 1;
                for (DynamicObject row : owner.getDynamicObjectCollection(p.getName())) {
                    if (item instanceof EntryType) {
                        row.set("seq", seq++);
                    }
                    long id = key(item, row);
                    write(item, row, ownerId);
                    writeRows(item, row, id);
                }
            }
        }
    }
}
