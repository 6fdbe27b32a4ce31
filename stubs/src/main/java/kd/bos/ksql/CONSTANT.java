// Stand-in for the KSQL translator of the platform: its constants. The database type codes are
// those of kd.bos.db.DBType, which is what TransUtil.translate receives.
package kd.bos.ksql;

public final class CONSTANT {

    /**
     * When true, data sources are shared between routes: DataSourceInfo takes the route key of
     * each new config, and DataSourceInfoGroup accepts the same writer twice. Off by default.
     */
    public static boolean CONNECTION_SHARD = false;

    public static final int POSTGRESQL = 5;
    public static final int MYSQL = 6;
    public static final int GAUSSDB = 14;
    public static final int KINGBASE = 15;
    public static final int VASTBASE = 16;
    public static final int TDSQL = 17;
    public static final int GBASE = 18;
    public static final int TIDB = 19;

    private CONSTANT() {
    }
}
