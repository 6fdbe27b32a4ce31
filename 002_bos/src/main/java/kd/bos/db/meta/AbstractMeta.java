/*
 * Shared helpers for IMeta readers: they parse nullable numeric catalog strings with null read as
 * zero, and tag SQL with a dialect marker.
 */
package kd.bos.db.meta;

public abstract class AbstractMeta implements IMeta {
	
	protected int parseIntNullAsZero(String data_precision) {
		return data_precision == null ? 0 : Integer.parseInt(data_precision);
	}
	
	protected long parseLongNullAsZero(String   data_length) {
		return data_length == null ? 0 : Long.parseLong(data_length);
	}

    protected String dialect(String sql){
		return "/*dialect*/" + sql;
	};
}
