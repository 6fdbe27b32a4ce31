/*
 * Passes the DM DDL provider to the parent, so only the statements create runs differ.
 */
package kd.bos.db.pktemptable.table;

import kd.bos.db.pktemptable.table.ddl.DMDDLSqlProvider;

/**
 * 达梦库临时表操作: 建表使用达梦的 DDL, 其余沿用通用实现.
 */
public class DMPKTempTableOperator extends CommonPKTempTableOperator {
    public DMPKTempTableOperator() {
        super(new DMDDLSqlProvider());
    }
}
