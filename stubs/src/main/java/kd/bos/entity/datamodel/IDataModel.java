/* Stand-in for the host platform: a page's data (its record, entries and current rows). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    /** The property of a header, entry or sub-entry field by name, or null. */
    IDataEntityProperty getProperty(String name);

    /** A header value, an entry field on its entry's current row, or a whole entry. */
    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    /** Sets a value (a basedata field takes an id or a record) and fires propertyChanged unless initializing. */
    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    /** The rows of an entry; a sub-entry's are those of its parent entry's current row. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    void updateEntryCache(DynamicObjectCollection rows);

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();
}
