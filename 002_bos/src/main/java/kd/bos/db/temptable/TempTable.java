/*
 * Static helper that creates primary-key temp tables, fills them with the given ids and returns
 * their names. Each table is kept in a shared concurrent map under its lower-cased name, so that
 * releaseTable can find and release it by name alone. The double-underscore methods skip that map
 * and pass a caller-supplied table name straight to PKTempTableUtil.
 */
package kd.bos.db.temptable;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.table.PKTempTableType;

@Deprecated
public final class TempTable {

    private TempTable() {
	}

	/**
	 * Lower-cased keys let a name given back in another letter case still match; entries stay
	 * until releaseTable removes them.
	 */
	private final static Map<String, PKTempTable> map = new ConcurrentHashMap<>();

    public static String createLongPKTable(DBRoute route, Collection<Long> noNullValueSet) {
		PKTempTable ptb = PKTempTable.createPKLong(route);
		// Registered before the insert, so if insert throws, the table can still be released by
		// its name.
		map.put(ptb.getTable().toLowerCase(), ptb);
		ptb.insert(noNullValueSet);
		return ptb.getTable();
    }

    public static String createStringPKTable(DBRoute route, Collection<String> noNullValueSet) {
		PKTempTable ptb = PKTempTable.createPKString(route);
		map.put(ptb.getTable().toLowerCase(), ptb);
		ptb.insert(noNullValueSet);
		return ptb.getTable();
    }

    public static String createBigStringPKTable(DBRoute route, Collection<String> noNullValueSet) {
		PKTempTable ptb = PKTempTable.createPKBigString(route);
		map.put(ptb.getTable().toLowerCase(), ptb);
		ptb.insert(noNullValueSet);
		return ptb.getTable();
    }

    public static void releaseTable(String table) {
		// Unknown or already released names give null and are ignored, so releasing the same name
		// twice does nothing the second time.
		PKTempTable ptb = map.remove(table.toLowerCase());
		if (ptb != null) {
			ptb.release();
		}
	}

    public static void __createPKTable(DBRoute route, String pkTable, PKTempTableType tempTableType) {
		PKTempTableUtil.createPKTable(route, tempTableType, pkTable);
	}

    public static void __insertPKs(DBRoute route, String pkTable, Collection<Object> pks) {
		PKTempTableUtil.insertPKs(route, pkTable, pks);
	}

    public static boolean __existsPK(DBRoute route, String pkTable, Object pk) {
		return PKTempTableUtil.existsPK(route, pkTable, pk);
	}

	public static void __truncateTable(DBRoute route, String pkTable) {
		PKTempTableUtil.truncateTable(route, pkTable);
	}
}
