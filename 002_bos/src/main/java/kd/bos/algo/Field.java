package kd.bos.algo;

/**
 * A named, typed column of a {@link RowMeta}. Equality is identity, so a field can key a map.
 */
public class Field {

    private final String name;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
