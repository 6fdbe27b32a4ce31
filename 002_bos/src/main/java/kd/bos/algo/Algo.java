package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.dataset.ArrayRow;
import kd.bos.algo.dataset.IteratorDataSet;
import kd.bos.algo.dataset.RowFactory;

/**
 * Creates in-memory data sets. The algo key only names the caller.
 */
public class Algo {

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /**
     * Reads the result set lazily, one row per step of the iteration. The result set is not
     * closed here; whoever opened it releases it, typically through a {@link DataSet.Listener}.
     */
    public DataSet createDataSet(ResultSet rs, RowMeta rowMeta) {
        return new IteratorDataSet(rowMeta, new Iterator<Row>() {
            private Boolean hasNext;

            @Override
            public boolean hasNext() {
                if (hasNext == null) {
                    try {
                        hasNext = rs.next();
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }
                return hasNext;
            }

            @Override
            public Row next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                hasNext = null;
                try {
                    return RowFactory.createRow(rowMeta, rs);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Each array holds the values of one row in field order.
     */
    public DataSet createDataSet(Iterator<Object[]> values, RowMeta rowMeta) {
        return new IteratorDataSet(rowMeta, new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return values.hasNext();
            }

            @Override
            public Row next() {
                return new ArrayRow(values.next());
            }
        });
    }
}
