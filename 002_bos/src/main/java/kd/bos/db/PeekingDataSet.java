/*
 * Reads at most a fixed number of leading rows from a JDBC result set into memory and hands the
 * rest of the cursor to an Algo DataSet, so callers can inspect the first rows before the whole
 * result is consumed. getDataSet later joins the in-memory rows with the remaining DataSet, by
 * union or through a pluggable DataSetCreator, and builds that combined DataSet once.
 */
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSet.Listener;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;

public class PeekingDataSet {
	private final String algoKey;
	private final List<Object[]> peekingValues;
	private final RowMeta rowMeta;
	private final int size;
	private boolean withRemainingData;
	private DataSet remaining;
	private DataSetCreator dataSetCreator;
	private DataSet dataSet;
	private List<Listener> listeners = new ArrayList<>();

	public PeekingDataSet(String algoKey, ResultSet rs, RowMeta rowMeta, int peekingSize) throws SQLException {
		super();
		this.algoKey = algoKey;
		this.peekingValues = new LinkedList<>();
		this.rowMeta = rowMeta;
		int i = 0;
		// The bound is tested before rs.next(), so the cursor stops on the last peeked row and the
		// remaining DataSet starts at the next unread one; with peekingSize 3, next is called at
		// most three times.
		while (i++ < peekingSize && rs.next()) {
			AbstractRow row = (AbstractRow) RowFactory.createRow(rowMeta, rs);
			row = row.persist();
			peekingValues.add(row.values());
		}
		size = peekingValues.size();
		// A full buffer means more rows may follow, so the rest of the cursor is wrapped: exactly
		// 3 rows with peekingSize 3 still gives a (possibly empty) remaining DataSet, and
		// peekingSize 0 wraps the whole result.
		withRemainingData = size == peekingSize;
		if (withRemainingData) {
			remaining = Algo.create(algoKey).createDataSet(rs, rowMeta);
		}
	}

	public PeekingDataSet(String algoKey, List<Object[]> peekingValues, DataSet remaining) {
		super();
		this.peekingValues = peekingValues;
		this.remaining = remaining;
		this.algoKey = algoKey;
		// remaining must be non-null here because its RowMeta is read; this constructor and the
		// next leave withRemainingData false.
		this.rowMeta = this.remaining.getRowMeta();
		this.size = peekingValues.size();
	}

	public PeekingDataSet(String algoKey, List<Object[]> peekingValues, DataSet remaining, RowMeta rowMeta) {
		super();
		this.peekingValues = peekingValues;
		this.remaining = remaining;
		this.algoKey = algoKey;
		this.rowMeta = rowMeta;
		this.size = peekingValues.size();
	}

	public interface DataSetCreator {
		DataSet create(DataSet peeking, DataSet remaining, boolean withRemainingData);
	}

	public interface RowMetaDataTypeSetter {
		void setDataType(DataSet peeking, DataSet remaining, DataSet result);
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public DataSet getRemaining() {
		return remaining;
	}

	public List<Object[]> getPeekingValues() {
		return peekingValues;
	}

	private DataSet createFetchedDataSet() {
		return Algo.create(algoKey).createDataSet(peekingValues.iterator(), rowMeta);
	}

	/**
	 * Built on the first call and cached, so listeners are attached only at that moment;
	 * addListener calls made afterwards do not reach the returned DataSet.
	 */
	public DataSet getDataSet() {
		if (dataSet == null) {
			if (dataSetCreator != null) {
				dataSet = dataSetCreator.create(createFetchedDataSet(), remaining, withRemainingData);
			} else {
				dataSet = remaining != null ? createFetchedDataSet().union(remaining) : createFetchedDataSet();
			}
			for (Listener l : listeners) {
				dataSet.addListener(l);
			}
		}
		return dataSet;
	}

	public int getPeekingRowCount() {
		return size;
	}

	public Iterator<Object> peekingRowFieldIterator(String field) {
		// The field index is resolved once, and each next() picks that column out of the next
		// buffered row.
		int i = rowMeta.getFieldIndex(field);
		Iterator<Object[]> iter = peekingValues.iterator();
		return new Iterator<Object>() {

			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public Object next() {
				return iter.next()[i];
			}

		};
	}

	public DataSetCreator getDataSetCreator() {
		return dataSetCreator;
	}

	public void setDataSetCreator(DataSetCreator dataSetCreator) {
		this.dataSetCreator = dataSetCreator;
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}
}
