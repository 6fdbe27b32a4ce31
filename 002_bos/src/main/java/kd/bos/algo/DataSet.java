package kd.bos.algo;

/**
 * Rows that share one {@link RowMeta}. The rows can be iterated once. A data set derived by
 * {@link #union} or {@link #orderBy} closes its sources when it is closed.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

    /**
     * Notified when the data set is closed, for example to release the query that feeds it.
     */
    interface Listener {
        void afterClosed();
    }

    RowMeta getRowMeta();

    /**
     * The rows of this data set followed by those of other, which has the same columns.
     */
    DataSet union(DataSet other);

    /**
     * Sorts by the named fields, each optionally followed by " asc" or " desc". Nulls sort first
     * in ascending order.
     */
    DataSet orderBy(String[] fields);

    void addListener(Listener listener);

    /**
     * Closes the sources, then notifies the listeners. Later calls do nothing.
     */
    @Override
    void close();
}
