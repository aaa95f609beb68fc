// Stand-in for the print service's data field: one value of a data row.
package kd.bos.print.core.data.field;

public class Field {

    private final Object value;

    public Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
