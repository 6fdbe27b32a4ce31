/*
 * Describes the value type of a field with a fixed set of shared constants. The constructor is
 * private, so the nine constants are the only instances. Code elsewhere tests a type with ==, as
 * AbstractRow.convert does.
 */
package kd.bos.algo;

/**
 * Value type of a field. The constants are compared by identity.
 */
public final class DataType {

    public static final DataType UnknownType = new DataType("Unknown");
    public static final DataType AnyType = new DataType("Any");
    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType TimestampType = new DataType("Timestamp");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // The name is used only for display, e.g. StringType prints "String"; nothing compares
        // names.
        return name;
    }
}
