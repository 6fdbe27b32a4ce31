/*
 * Adapts KsqlTempTable to PKTempTable: the create methods turn a route key string into a DBRoute
 * and return the new table as a plain Object, and the other methods cast that Object back to
 * PKTempTable and delegate to it.
 */
package kd.bos.db.temptable;

import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.ksql.temptable.KsqlTempTable;

public class KsqlTempTableImpl implements KsqlTempTable {

	@Override
	public Object createPKBigString(String prouter) {
		return PKTempTable.createPKBigString(DBRoute.of(prouter));
	}

	@Override
	public Object createPKLong(String prouter) {
		return PKTempTable.createPKLong(DBRoute.of(prouter));
	}

	@Override
	public Object createPKString(String prouter) {
		return PKTempTable.createPKString(DBRoute.of(prouter));
	}

	/**
	 * An argument not made by one of the create methods fails here with ClassCastException.
	 */
	@Override
	public void insert(Object temptable, Collection<? extends Object> ids) {
		((PKTempTable) temptable).insert(ids);
	}

	@Override
	public void release(Object temptable) {
		((PKTempTable) temptable).release();
	}

	@Override
	public String getTempTableName(Object temptable) {
		return ((PKTempTable) temptable).getTable();
	}

}
