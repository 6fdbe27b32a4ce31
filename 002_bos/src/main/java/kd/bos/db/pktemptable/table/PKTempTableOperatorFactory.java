/*
 * Chooses the temp-table operator for a database type from a map filled once in the static
 * initializer. Any type that is not registered falls back to the common implementation. Each
 * returned operator is a single instance shared by every caller.
 */
package kd.bos.db.pktemptable.table;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBType;

/**
 * 按照库类型选择不同的实现
 */
public class PKTempTableOperatorFactory {

    private static final Map<DBType, PKTempTableOperator> OPERATOR_CACHE = new HashMap<>(10);
    private static final PKTempTableOperator DEFAULT = new CommonPKTempTableOperator();

    static {
        OPERATOR_CACHE.put(DBType.MySQL,new MySQLPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.PostgreSQL,new PostgreSqlPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.Oracle,new OraclePKTempTableOperator());
        OPERATOR_CACHE.put(DBType.SQLServer,new SQLServerPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.DM,new DMPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.TDSQL,new TDSQLPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.TiDB, new TiDBPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.Vastbase, new VastbasePKTempTableOperator());
        OPERATOR_CACHE.put(DBType.YasDB, new YasDBPKTempTableOperator());
        // OceanBase in Oracle mode reuses the Oracle insert and drop logic, through its own
        // instance.
        OPERATOR_CACHE.put(DBType.OceanBase_Oracle, new OraclePKTempTableOperator());
    }


    /**
     * A type with no entry, including null (which HashMap accepts as a lookup key), returns
     * DEFAULT. So any type outside the ten registered ones gets the common operator.
     */
    public static PKTempTableOperator get(DBType dbType) {
        PKTempTableOperator operator = OPERATOR_CACHE.get(dbType);
        if (operator != null){
            return operator;
        }
        return DEFAULT;
    }

    /**
     * 公共的
     */
    public static PKTempTableOperator getDefault() {
        return DEFAULT;
    }

}
