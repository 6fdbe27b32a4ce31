/*
 * Wraps one row iterator together with its row meta, the data sets it derives from and its close
 * listeners. union and orderBy each return a new IteratorDataSet whose sources include this one.
 * Closing a derived set therefore closes the whole chain before its own listeners run. Both
 * operations consume this set's single iterator: union lazily, orderBy at once.
 */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A data set over an iterator of rows.
 */
public class IteratorDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final Iterator<Row> rows;
    /**
     * A fixed-size list over the varargs; it is empty for a set built without sources.
     */
    private final List<DataSet> sources;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean closed;

    public IteratorDataSet(RowMeta rowMeta, Iterator<Row> rows, DataSet... sources) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.sources = Arrays.asList(sources);
    }

    @Override
    public Iterator<Row> iterator() {
        // Every call returns the same iterator, so a second loop continues where the first
        // stopped.
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet union(DataSet other) {
        Iterator<Row> first = iterator();
        Iterator<Row> second = other.iterator();
        return new IteratorDataSet(rowMeta, new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                // Example: this set has 2 rows and other has 3; the 2 rows come first, then
                // other's 3, and other is read only once this set is exhausted.
                return first.hasNext() || second.hasNext();
            }

            @Override
            public Row next() {
                return first.hasNext() ? first.next() : second.next();
            }
        }, this, other);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Row> comparator = null;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            // A name missing from the row meta throws IllegalArgumentException here, before any
            // row is read.
            int index = rowMeta.getFieldIndex(parts[0]);
            // The cast requires every row to be an AbstractRow.
            Comparator<Row> c = (a, b) -> compare(((AbstractRow) a).values()[index], ((AbstractRow) b).values()[index]);
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                // Reversing also reverses the null order, so nulls come last in descending order.
                c = c.reversed();
            }
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        List<Row> list = new ArrayList<>();
        // Reads every row into memory, which exhausts this set's iterator.
        for (Row row : this) {
            list.add(row);
        }
        // An empty fields array leaves the comparator null, and the rows keep their order.
        if (comparator != null) {
            list.sort(comparator);
        }
        return new IteratorDataSet(rowMeta, list.iterator(), this);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // Two nulls are equal, and a single null sorts before any value.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // The flag is set before the sources close, so a close that re-enters this method returns
        // at once.
        closed = true;
        for (DataSet source : sources) {
            source.close();
        }
        for (Listener listener : listeners) {
            listener.afterClosed();
        }
    }
}
