/*
 * Lists supported database kinds, each with a fixed integer code returned by getValue().
 */
package kd.bos.db;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据库类型
 */
@SdkPublic
public enum DBType {
    /**
     * ORACLE
     */
    Oracle(2),

    /**
     * SQL Server
     */
    SQLServer(3),

    /**
     * PostgreSQL
     */
    PostgreSQL(5),

    /**
     * MySQL
     */
    MySQL(6),

    /**
     * DM
     */
    DM(11),

    /**
     * GaussDB
     */
    @SdkInternal
    GS(12),
    /**
     * GaussDB100
     */
    @SdkInternal
    GS100(13),
    /**
     * GaussDB
     */
    GaussDB(14),
    /**
     * KingBase **/
    KingBase(15),

    /**
     * Vastbase
     */
    Vastbase(16),
    /**
     * TDSQL
     */
    TDSQL(17),
    /**
     * Gbase
     */
    Gbase(18),
    /**
     * TiDB
     */
    TiDB(19),
    /**
     * YasDB
     */
    YasDB(20),
    /**
     * OceanBase_Oracle
     */
    OceanBase_Oracle(21),
    /**
     * HANA
     */
    HANA(101),
    /**
     * Codes are not contiguous: 4 and 7 to 10 are unused and HANA takes 101.
     */
    ;


    private int value;

    DBType(int value) {
        this.value = value;
    }

    /**
     * Use this rather than ordinal(): MySQL.getValue() is 6 while its ordinal is 3.
     */
    public int getValue() {
        return value;
    }

}
