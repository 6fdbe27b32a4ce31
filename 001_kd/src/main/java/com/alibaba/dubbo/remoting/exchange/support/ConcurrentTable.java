package com.alibaba.dubbo.remoting.exchange.support;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe table of values keyed by row and column. A row without cells is dropped.
 */
public class ConcurrentTable<R, C, V> {
	private final ConcurrentHashMap<R, Map<C, V>> rows = new ConcurrentHashMap<>();

	/**
	 * @return the value the cell had before, or null
	 */
	public V put(R row, C column, V value) {
		Object[] previous = new Object[1];
		rows.compute(row, (r, cells) -> {
			Map<C, V> m = cells == null ? new ConcurrentHashMap<>() : cells;
			previous[0] = m.put(column, value);
			return m;
		});
		@SuppressWarnings("unchecked")
		V v = (V) previous[0];
		return v;
	}

	/**
	 * @return the value the cell had, or null
	 */
	public V remove(Object row, Object column) {
		Object[] previous = new Object[1];
		rows.computeIfPresent(castRow(row), (r, cells) -> {
			previous[0] = cells.remove(column);
			return cells.isEmpty() ? null : cells;
		});
		@SuppressWarnings("unchecked")
		V v = (V) previous[0];
		return v;
	}

	/**
	 * The cells of a row by column, read-only; empty where the row has none.
	 */
	public Map<C, V> row(R row) {
		Map<C, V> cells = rows.get(row);
		return cells == null ? Collections.<C, V>emptyMap() : Collections.unmodifiableMap(cells);
	}

	/**
	 * The number of cells.
	 */
	public int size() {
		int size = 0;
		for (Map<C, V> cells : rows.values()) {
			size += cells.size();
		}
		return size;
	}

	@SuppressWarnings("unchecked")
	private R castRow(Object row) {
		return (R) row;
	}
}
