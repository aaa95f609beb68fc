// Stand-in for the platform's DataSet field types (kd.bos.algo): the Java type of a column.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class DataType {

    public static final DataType StringType = new DataType(String.class);
    public static final DataType IntegerType = new DataType(Integer.class);
    public static final DataType LongType = new DataType(Long.class);
    public static final DataType BigDecimalType = new DataType(BigDecimal.class);
    public static final DataType DateType = new DataType(Date.class);
    public static final DataType BooleanType = new DataType(Boolean.class);
    public static final DataType AnyType = new DataType(Object.class);

    private final Class<?> javaType;

    private DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    /** The type of a value (AnyType for null or other values). */
    static DataType of(Object value) {
        for (DataType type : new DataType[]{StringType, IntegerType, LongType, BigDecimalType, DateType, BooleanType}) {
            if (type.javaType.isInstance(value)) {
                return type;
            }
        }
        return AnyType;
    }
}
