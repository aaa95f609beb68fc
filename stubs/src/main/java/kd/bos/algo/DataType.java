// Stand-in for the platform's DataSet field types (kd.bos.algo): the types callers give the columns
// they build; computed columns are AnyType, and nothing here reads a type.
package kd.bos.algo;

public enum DataType {
    StringType, LongType, BigDecimalType, AnyType
}
