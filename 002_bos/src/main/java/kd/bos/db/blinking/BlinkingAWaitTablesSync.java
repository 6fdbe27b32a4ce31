/*
 * Waits until a replica has caught up on each queried table by comparing positions kept in one
 * Redis hash: an "o-" field per table and an "s-" field per business database and table. syncInfo
 * builds a result per lowercased table and narrows them to the tables under sync. It reads both
 * positions in one hmget, then polls the lagging sync positions every 500 ms until each reaches
 * its recorded position or the timeout passes. getPositions opens and closes a client for each
 * read.
 */
package kd.bos.db.blinking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.datasource.DBConfig;
import kd.bos.redis.JedisClient;

public class BlinkingAWaitTablesSync implements BlinkingAWait {

	private static String blinkingTablePositionKey = "blinking-table-position";

	@Override
	public Set<BlinkingTableInfo> syncInfo(DBConfig conf, Set<String> tables) {
		String queryRouteKey = conf.getRouteKey();

		// Lowercasing makes the names match the tempMap keys and the sync set, and it merges names
		// that differ only in case.
		tables = tables.stream().map(String::toLowerCase).collect(Collectors.toSet());
		Set<BlinkingTableInfo> rv = new HashSet<>(4);
		Map<String, BlinkingTableInfo> tempMap = new HashMap<>(4);
		for (String tablename : tables) {
			BlinkingTableInfo bti = new BlinkingTableInfo();
			bti.setTableName(tablename);
			bti.setLast(false);
			bti.setSync(false);
			rv.add(bti);
			tempMap.put(tablename, bti);
		}

		// 查询超时
		int syncTimeout = BlinkingUtil.getSyncTimeOut();
		long beginTS = System.currentTimeMillis();

		String bizDbKey = BlinkingUtil.getBizDbKey(conf.getTenantId(), queryRouteKey, conf.getAccountId());
		// Without a business database key no sync field can be named, so every table comes back
		// unsynced and not latest.
		if (null == bizDbKey || bizDbKey.length() == 0) {
			return rv;
		}

		// 检查租户同步的key
		Set<String> syncTableSet = BlinkingUtil.syncTableSet(conf.getTenantId(), queryRouteKey, conf.getAccountId());
		// A non-empty sync set narrows the tables. Otherwise every table counts as synced.
		if (syncTableSet != null && !syncTableSet.isEmpty()) {
			tables.retainAll(syncTableSet);
		}
		for (String s : tables) {
			tempMap.get(s).setSync(true);
		}
		// No synced table is left to wait for.
		if (tables.isEmpty()) {
			return rv;
		}

		List<String> keys = new ArrayList<>(4);
		String[] tableArr = tables.toArray(new String[] {});
		for (String table : tableArr) {
			keys.add("o-" + table);
			keys.add("s-" + bizDbKey + "-" + table);
		}
		// Fields alternate "o-" then "s-" for each table, so the loop below takes two positions
		// per table in tableArr order.
		List<String> positions = getPositions(blinkingTablePositionKey, keys.toArray(new String[] {}));

		Map<String, String> occtorPostMap = new HashMap<>();

		List<String> keysRepeatQuery = new ArrayList<>();
		List<String> keysRepeatTableName = new ArrayList<>();
		int j = 0;
		for (int i = 0; i < tableArr.length; i++) {
			String occtorPos = positions.get(j++);
			String syncPos = positions.get(j++);

			if (isNull(occtorPos)) {
				tempMap.get(tableArr[i]).setLast(true);
			} else {
				String table = tableArr[i];
				// Positions are compared as strings, so lagging means lexically smaller: a sync of
				// "0099" against "0100" still waits.
				if (isNull(syncPos) || syncPos.compareTo(occtorPos) < 0) {
					occtorPostMap.put("s-" + bizDbKey + "-" + table, occtorPos);
					keysRepeatQuery.add("s-" + bizDbKey + "-" + table);
					keysRepeatTableName.add(table);
				} else {
					tempMap.get(tableArr[i]).setLast(true);
				}
			}
		}
		while (!keysRepeatQuery.isEmpty()) {
			// 保持系统不被卡死
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// 忽略中断，继续轮询
			}
			// 查询超时，返回原始数据,由调用方自行决定是否要使用redis slave的结果
			if (System.currentTimeMillis() - beginTS > syncTimeout * 1000) {
				return rv;
			}

			String[] repeatQueryArr = keysRepeatQuery.toArray(new String[] {});
			String[] repeatTableNameArr = keysRepeatTableName.toArray(new String[] {});

			// Each round rebuilds the lists with only the fields still behind, so the loop ends
			// once every table has caught up.
			keysRepeatQuery.clear();
			keysRepeatTableName.clear();

			List<String> positionsRe = getPositions(blinkingTablePositionKey, repeatQueryArr);
			for (int i = 0; i < repeatQueryArr.length; i++) {
				String syncKey = repeatQueryArr[i];
				String pos = positionsRe.get(i);
				if (isNull(pos) || pos.compareTo(occtorPostMap.get(syncKey)) < 0) {
					keysRepeatQuery.add(syncKey);
					keysRepeatTableName.add(repeatTableNameArr[i]);
				} else {
					tempMap.get(repeatTableNameArr[i]).setLast(true);
				}
			}
		}

		return rv;
	}

	// 因为此处可能要循环查询，所以使用完后立即回收，防止连续使用，浪费连接池
    private List<String> getPositions(String blinkingTablePositionKey, String[] repeatQueryArr) {
        try (JedisClient rc = BlinkingUtil.getJedis()) {
            return rc.hmget(blinkingTablePositionKey, repeatQueryArr);
        }
    }

	private boolean isNull(String value) {
		boolean retV = false;
		// A missing field, an empty string or the text nil all count as no position.
		if (value == null || value.length() == 0 || value.equalsIgnoreCase("nil")) {
			retV = true;
		}
		return retV;
	}
}
