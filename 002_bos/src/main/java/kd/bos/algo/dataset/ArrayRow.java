package kd.bos.algo.dataset;

/**
 * A row over an array of values it owns.
 */
public class ArrayRow extends AbstractRow {

    private final Object[] values;

    public ArrayRow(Object[] values) {
        this.values = values;
    }

    @Override
    public Object[] values() {
        return values;
    }

    @Override
    public AbstractRow persist() {
        return this;
    }
}
