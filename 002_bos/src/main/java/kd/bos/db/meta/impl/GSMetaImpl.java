/*
 * Reuses the PostgreSQL column reader unchanged for GS through its own singleton.
 */
package kd.bos.db.meta.impl;

public class GSMetaImpl extends PostgreSqlMetaImpl {
    public static final GSMetaImpl instance = new GSMetaImpl();
}
