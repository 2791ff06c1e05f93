package tool.dao;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of the table name. Field names are case-insensitive.
 */
public class BizObject {
    private String name;
    /** true when InitialConn registered the table with its schema */
    public boolean Querable;
    /**
     * Keeps insertion order, which fixes the parameter order of the SQL built from it.
     */
    Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public BizObject(String name) {
        this.name = name;
        // Checked once at construction; registering the table later leaves this false.
        Querable = InitialConn.schemas.containsKey(name);
    }

    public String getName() {
        return name;
    }

    /** the table as SQL names it: schema.name once InitialConn has registered it */
    String getTable() {
        String schema = InitialConn.schemas.get(name);
        return schema == null ? name : schema + "." + name;
    }

    public void set(String field, Object value) {
        // Upper-casing on both set and get is what makes field names case-insensitive.
        fields.put(field.toUpperCase(), value);
    }

    public String getString(String field) {
        Object value = fields.get(field.toUpperCase());
        return value == null ? null : value.toString();
    }

    public int getIntegerValue(String field) {
        // Throws when the field is unset, null or not a Number; long values beyond int range are
        // truncated.
        return ((Number) fields.get(field.toUpperCase())).intValue();
    }
}
