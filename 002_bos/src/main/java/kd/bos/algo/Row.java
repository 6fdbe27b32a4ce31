package kd.bos.algo;

/**
 * One row of a {@link DataSet}. Indexes start at 0.
 */
public interface Row {

    String getString(int index);

    Integer getInteger(int index);

    Long getLong(int index);
}
