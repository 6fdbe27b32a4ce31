/*
 * Decides whether table variables may be used for a database type, with overloads for two
 * different DBType enums. Oracle and DM depend on their PKTempTableConfig flags. The xdb enum also
 * admits PostgreSQL and SQL Server when a system property enables it.
 */
package kd.bos.db.pktemptable.utils;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.xdb.datasource.DBType;

public class TableVariableUtil {

    private TableVariableUtil() {
    }

    /**
     * True only for DM when table variables are enabled for DM in config; the kd.bos.db overload
     * below checks the type alone.
     */
    public static boolean isDMDbType(DBType dbType) {
        if (dbType == DBType.dm) {
            return PKTempTableConfig.isDmEnableTableVariable();
        }
        return false;
    }

    public static boolean isDMDbType(kd.bos.db.DBType dbType) {
        return dbType == kd.bos.db.DBType.DM;
    }

    /**
     * Oracle or DM with its flag off falls through to allowSetTableVariableParams, which returns
     * false for them, because only postgresql and sqlserver pass its type check.
     */
    public static boolean allowUseTableVariable(DBType dbType) {
        if (dbType == DBType.oracle) {
            if (PKTempTableConfig.isOracleEnableTableVariable()) {
                return true;
            }
        } else if (dbType == DBType.dm) {
            if (PKTempTableConfig.isDmEnableTableVariable()) {
                return true;
            }
        }
        return allowSetTableVariableParams(dbType);
    }

    public static boolean allowSetTableVariableParams(DBType dbType) {
        boolean enable =
                Boolean.parseBoolean(System.getProperty("db.table.variable.enable", "false"));
        if (!enable) {
            return false;
        }
        if (dbType != DBType.postgresql && dbType != DBType.sqlserver) {
            return false;
        }
        return true;
    }

    public static boolean enableStringMaxSize(long size) {
        // With the default limit of 50000, a size of 49999 passes and 50000 does not.
        int limitSize = Integer.getInteger("db.table.variable.string.maxsize", 50000);
        return size < limitSize;
    }

    /**
     * Unlike the xdb overload, this one has no system-property path, so PostgreSQL and SQL Server
     * always give false.
     */
    public static boolean allowUseTableVariable(kd.bos.db.DBType dbType) {
        if (dbType == kd.bos.db.DBType.Oracle) {
            if (PKTempTableConfig.isOracleEnableTableVariable()) {
                return true;
            }
        } else if (dbType == kd.bos.db.DBType.DM) {
            if (PKTempTableConfig.isDmEnableTableVariable()) {
                return true;
            }
        }
        return false;
    }

}
