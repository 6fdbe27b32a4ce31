/*
 * Reads DM column metadata with the inherited Oracle dictionary query, but parses numeric fields
 * through BigDecimal so strings like "10.0" are accepted.
 */
package kd.bos.db.meta.impl;

import java.math.BigDecimal;

public final class DMMetaImpl extends OracleMetaImpl {

	public static final DMMetaImpl instance = new DMMetaImpl();
	
	@Override
	protected int parseIntNullAsZero(String data_precision) {
		// intValue truncates, so "12.7" gives 12.
		return data_precision == null ? 0 : new BigDecimal(data_precision).intValue();
	}
	
	@Override
	protected long parseLongNullAsZero(String   data_length) {
		return data_length == null ? 0 : new BigDecimal(data_length).longValue();
	}
}
