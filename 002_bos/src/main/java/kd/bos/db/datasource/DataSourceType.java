/*
 * Lists the supported pool kinds; from matches trimmed, lowercased names and treats unknown ones
 * as hikari.
 */
package kd.bos.db.datasource;

import java.util.Locale;

enum DataSourceType {
	dbcp,
	druid,
	hikari;

	public static DataSourceType from(String s) {
		s = s.trim().toLowerCase(Locale.ENGLISH);
		if (s.equals(dbcp.name())) {
			return dbcp;
		}
		if (s.equals(druid.name())) {
			return druid;
		}
		return hikari;
	}
}
