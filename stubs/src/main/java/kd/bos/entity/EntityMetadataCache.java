/* Stand-in for the host platform: entity types built from the metadata files (see kd.bos.host.Meta). */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.host.Meta;

/**
 * Builds each entity type lazily from the JSON returned by Meta.get and keeps it in a static map,
 * under a lock, for later calls. Dynamic and list forms get no table; other forms use the "table"
 * key or "t_" plus the id. Each field spec is read as "type [column [ref]]". Entries turn into
 * EntryType rows recursively, each with "seq", plus "pid" when the entry is a tree. Row keys
 * default to fentryid for entries and fdetailid below them.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /** The type of an entity or form; dynamic forms and lists get a type without table. */
    public static synchronized MainEntityType getDataEntityType(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            JSONObject meta = Meta.get(id);
            if (meta == null) {
                throw new IllegalArgumentException("No metadata for " + id);
            }
            JSONObject form = meta.getJSONObject("form");
            String kind = form == null ? null : form.getString("kind");
            String table = "dynamic".equals(kind) || "list".equals(kind) ? null
                    : meta.getString("table") != null ? meta.getString("table") : "t_" + id;
            type = new MainEntityType(id);
            type.setAlias(table);
            setKey(type, "fid");
            addFields(type, meta.getJSONObject("fields"), table, form == null ? null : form.getJSONObject("defaults"));
            addEntries(type, meta.getJSONObject("entries"), table, "fentryid");
            TYPES.put(id, type);
        }
        return type;
    }

    private static void setKey(DynamicObjectType type, String column) {
        LongProp pk = new LongProp(type instanceof EntryType || type instanceof MainEntityType ? "id" : "pkid", column);
        type.addProperty(pk);
        type.setPrimaryKey(pk);
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, String table, JSONObject defaults) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            // "decimal" alone gives column "f" plus the name; "basedata bd_x" refers to bd_x
            // through "f" plus the name plus "id".
            String[] t = fields.getString(name).trim().split("\\s+");
            String column = t.length > 1 ? t[1] : "f" + name;
            String refColumn = t.length > 2 ? t[2] : "f" + name + "id";
            DynamicProperty p;
            switch (t[0]) {
                case "text": p = new TextProp(name, column); break;
                case "combo": p = new ComboProp(name, column); break;
                case "integer": p = new IntegerProp(name, column); break;
                case "long": p = new LongProp(name, column); break;
                case "decimal": p = new DecimalProp(name, column); break;
                case "boolean": p = new BooleanProp(name, column); break;
                case "date":
                case "datetime": p = new DateTimeProp(name, column); break;
                case "basedata": p = new BasedataProp(name, refColumn, t[1]); break;
                case "itemclass": p = new ItemClassProp(name, refColumn, t[1]); break;
                case "mulbasedata":
                    DynamicObjectType item = new DynamicObjectType(name);
                    item.setAlias(table == null ? null : t.length > 2 ? t[2] : table + "_" + name);
                    item.setParent(type);
                    setKey(item, "fpkid");
                    item.addProperty(new BasedataProp("fbasedataid", "fbasedataid", t[1]));
                    p = new MulBasedataProp(name, t[1], item);
                    break;
                default: throw new IllegalArgumentException("Unknown field type " + t[0] + " of " + name);
            }
            if (defaults != null && defaults.containsKey(name)) {
                p.setDefValue(defaults.get(name));
            }
            type.addProperty(p);
        }
    }

    private static void addEntries(DynamicObjectType owner, JSONObject entries, String ownerTable, String defaultKey) {
        if (entries == null) {
            return;
        }
        for (String name : entries.keySet()) {
            JSONObject e = entries.getJSONObject(name);
            String table = ownerTable == null ? null
                    : e.getString("table") != null ? e.getString("table") : ownerTable + "_" + name;
            EntryType item = new EntryType(name);
            item.setAlias(table);
            item.setParent(owner);
            setKey(item, e.getString("pk") != null ? e.getString("pk") : defaultKey);
            item.addProperty(new IntegerProp("seq", "fseq"));
            boolean tree = e.getBooleanValue("tree");
            if (tree) {
                item.addProperty(new LongProp("pid", "fpid"));
            }
            addFields(item, e.getJSONObject("fields"), table, null);
            addEntries(item, e.getJSONObject("entries"), table, "fdetailid");
            owner.addProperty(tree ? new TreeEntryProp(name, item) : new EntryProp(name, item));
        }
    }
}
