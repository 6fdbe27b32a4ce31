/*
 * Reuses the PostgreSQL column reader unchanged for KingBase through its own singleton.
 */
package kd.bos.db.meta.impl;

public class KingBaseMetaImpl extends PostgreSqlMetaImpl {
    public static final KingBaseMetaImpl instance = new KingBaseMetaImpl();
}
