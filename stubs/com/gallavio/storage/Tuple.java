// Host stand-in: a row of a Table of the host's store. A field counts as set once it is read from
// the store or written with setField; Table.update writes only the set fields.
package com.gallavio.storage;

public class Tuple {

    private final Table table;
    Object key;
    final Object[] values;
    final boolean[] set;

    Tuple(Table table, Object key) {
        this.table = table;
        this.key = key;
        this.values = new Object[table.getColCount()];
        this.set = new boolean[values.length];
    }

    public Object getKey() {
        return key;
    }

    public int getColIndexOrThrow(String name) {
        return table.getColIndexOrThrow(name);
    }

    public void setField(int index, Object value) {
        values[index] = value;
        set[index] = true;
    }

    public String getStringField(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public Long getLongFieldOrDefault(int index, Long defaultValue) {
        Object value = values[index];
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? defaultValue : Long.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
