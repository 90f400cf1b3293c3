// Stands in for the host's DynamicObject; written from this project's callers. Values are held by
// property name: a DynamicObject value is a reference, a DynamicObjectCollection an entry.
package kd.bos.dataentity.entity;

import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject {
    private final MainEntityType type;
    final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** A date gives the form yyyy-mm-dd hh:mm:ss.f that Timestamp.valueOf reads. */
    public String getString(String name) {
        Object value = get(name);
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime()).toString();
        }
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value == null || value instanceof Date ? (Date) value : Timestamp.valueOf(value.toString());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The entry kept under this name, empty on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object entry = get(name);
        if (entry == null) {
            entry = new DynamicObjectCollection();
            set(name, entry);
        }
        return (DynamicObjectCollection) entry;
    }

    /**
     * Reads the property named id, unlike the host, which reads the type's primary key whatever
     * its name.
     */
    public Object getPkValue() {
        return get("id");
    }
}
