// Stand-in for the platform's DataSet row (kd.bos.algo): values by column name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Store;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        int index = meta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + field);
        }
        return values[index];
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : String.valueOf(value);
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : Store.toLong(value);
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) get(field);
    }

    public Date getDate(String field) {
        Object value = get(field);
        return value == null || value instanceof Date ? (Date) value : Store.parseDate(String.valueOf(value));
    }
}
