/*
 * Runnable demo of the DB facade. It configures the management centre through system properties
 * and creates a request context for tenant and account demo. It then recreates a table, inserts
 * three rows in one transaction, and prints the row count and the rows.
 */
package kd.bos.db.example;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * The example: an account whose basedata route is the local MariaDB (database test, user root; -Ddb.host,
 * -Ddb.port, -Ddb.user and -Ddb.password change them), a table, rows written in a transaction and read back.
 */
public class DBExample {
    public static void main(String[] args) {
        System.setProperty("mc.type", "ZK");
        // This is a JSON account list for tenant demo with a single basedata instance; each
        // connection value falls back to the default shown when its -D property is absent.
        System.setProperty("mc.tenant.demo.data", "[{\"datacenterid\":\"demo\",\"instancelist\":[{"
                + "\"routekey\":\"basedata\",\"readonly\":\"0\",\"dbtype\":\"MySQL\","
                + "\"dbip\":\"" + System.getProperty("db.host", "127.0.0.1") + "\","
                + "\"dbport\":\"" + System.getProperty("db.port", "3306") + "\",\"dbinsatnce\":\"test\","
                + "\"dbuser\":\"" + System.getProperty("db.user", "root") + "\","
                + "\"dbpassword\":\"" + System.getProperty("db.password", "") + "\"}]}]");
        // Tenant and account are both demo, matching the tenant key in the property name above and
        // the datacenterid inside it.
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId("demo");
        rc.setAccountId("demo");

        // Dropping the table first lets the example run again on the same database.
        DB.execute(DBRoute.basedata, "DROP TABLE IF EXISTS t_demo_material");
        DB.execute(DBRoute.basedata, "CREATE TABLE t_demo_material (fid BIGINT NOT NULL, fname VARCHAR(50))");
        // The three inserts run inside one required transaction, scoped by this try block.
        try (TXHandle h = TX.required()) {
            for (String name : new String[] { "steel", "copper", "timber" }) {
                DB.update(DBRoute.basedata, "INSERT INTO t_demo_material (fid, fname) VALUES (?, ?)",
                        new Object[] { DB.genGlobalLongId(), name });
            }
        }

        // The mapper returns 0 when the count query gives no row; after the inserts above, it
        // prints rows: 3.
        int count = DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM t_demo_material", rs -> rs.next() ? rs.getInt(1) : 0);
        System.out.println("rows: " + count);
        // Rows come back sorted by name, copper, steel, then timber, each printed after its
        // generated id.
        try (DataSet ds = DB.queryDataSet("demo", DBRoute.basedata, "SELECT fid, fname FROM t_demo_material ORDER BY fname")) {
            for (Row row : ds) {
                System.out.println(row.getLong(0) + " " + row.getString(1));
            }
        }
    }
}
