/*
 * Translates KSQL into a target database dialect with TransUtil, after mapping the xdb DBType to
 * this package's DBType numeric value. The single shared instance holds no state.
 */
package kd.bos.db;

import kd.bos.bundle.Resources;
import kd.bos.ksql.TransUtil;
import kd.bos.xdb.ext.KSQLTransfer;

public final class KSqlTransferImpl implements KSQLTransfer {

	public static final KSqlTransferImpl instance = new KSqlTransferImpl();

	private KSqlTransferImpl() {

	}

	@Override
	public String trans(String kSql, kd.bos.xdb.datasource.DBType dbType) {
		int dbTypeValue;
		// A type with no case, such as sqlserver, throws UnsupportedOperationException whose
		// localized message ends with the type name.
		switch (dbType) {
		case mysql:
			dbTypeValue = DBType.MySQL.getValue();
			break;
		case oracle:
			dbTypeValue = DBType.Oracle.getValue();
			break;
		case dm:
			dbTypeValue = DBType.DM.getValue();
			break;
		case postgresql:
			dbTypeValue = DBType.PostgreSQL.getValue();
			break;
		case gs:
			dbTypeValue = DBType.GS.getValue();
			break;
		case gs100:
			dbTypeValue = DBType.GS100.getValue();
			break;
		case gaussdb:
			dbTypeValue = DBType.GaussDB.getValue();
			break;
		case kingbase:
			dbTypeValue = DBType.KingBase.getValue();
			break;
		case vastbase:
			dbTypeValue = DBType.Vastbase.getValue();
			break;
		case gbase:
			dbTypeValue = DBType.Gbase.getValue();
			break;
		case tdsql:
			dbTypeValue = DBType.TDSQL.getValue();
			break;
		case tidb:
			dbTypeValue = DBType.TiDB.getValue();
			break;
		case yasdb:
			dbTypeValue = DBType.YasDB.getValue();
			break;
		case oceanbase_oracle:
			dbTypeValue = DBType.OceanBase_Oracle.getValue();
			break;
		default:
			throw new UnsupportedOperationException(Resources.get("bos-dbengine", "KSqlTransferImpl_0", "不支持的数据库类型: ",
					new Object[0])
					+ dbType);
		}
		// Any translation failure is rethrown as a RuntimeException that carries the target type,
		// the full KSQL text and the original cause.
		try {
			return TransUtil.translate(kSql, dbTypeValue);
		} catch (Exception e) {
			throw new RuntimeException(Resources.get("bos-dbengine", "KSqlTransferImpl_1", "KSQL翻译错误(targetDBType=",
					new Object[0]) + dbType + "): " + kSql, e);
		}
	}

}
