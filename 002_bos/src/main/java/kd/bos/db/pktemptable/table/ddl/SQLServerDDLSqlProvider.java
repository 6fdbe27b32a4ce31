/*
 * Overrides only the FID column type for SQL Server, using NVARCHAR instead of VARCHAR for both
 * string kinds and inheriting all statement building from the Ksql provider.
 */
package kd.bos.db.pktemptable.table.ddl;

import kd.bos.db.pktemptable.PKTempTableType;

/**
 * SQL Server TempTable DDL Provider.
 */
public class SQLServerDDLSqlProvider extends KsqlDDLSqlProvider {

    /**
     * The lengths are inserted unchanged, e.g. a STRING type with pkStringLen 36 gives
     * NVARCHAR(36).
     */
    @Override
    protected String getFidTypeString(PKTempTableType type, int bigStringLen, int pkStringLen) {
        switch (type) {
            case BIG_STRING:
                return "NVARCHAR(" + bigStringLen + ")";
            case LONG:
                return "BIGINT";
            case STRING:
                return "NVARCHAR(" + pkStringLen + ")";
            default:
                throw new UnsupportedOperationException("Unknown tempTable type:" + type);
        }
    }
}
