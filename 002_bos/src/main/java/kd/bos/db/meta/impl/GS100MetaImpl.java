/*
 * Reuses the PostgreSQL column reader unchanged for GS100 through its own singleton.
 */
package kd.bos.db.meta.impl;

public class GS100MetaImpl extends PostgreSqlMetaImpl {
    public static final GS100MetaImpl instance = new GS100MetaImpl();
}
