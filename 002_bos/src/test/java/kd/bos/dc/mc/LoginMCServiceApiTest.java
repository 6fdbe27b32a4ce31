package kd.bos.dc.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.TestDB;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.impl.LoginMCServiceApiImpl;
import kd.bos.dc.utils.AccountUtils;
import mc.server.MCServer;

/**
 * With mc.type=API the accounts come from the management centre's HTTP API, here the stand-in MCServer. It serves
 * TestDB's accounts under a tenant of its own, which neither the system properties (mc.type=ZK) nor the XML of the
 * other tests know, so the engine finds that tenant's databases only through the API; the other tests' tenant is
 * untouched, and mc.type is set back after the class.
 */
class LoginMCServiceApiTest {
    private static final String TENANT = "mcapi";

    private static MCServer mc;
    private static String mcType;

    @BeforeAll
    static void startMC() throws Exception {
        // TestDB puts its tenant's accounts (the machine's databases) into the system properties
        TestDB.use(TestDB.MARIADB);
        mcType = System.getProperty("mc.type");
        Map<String, Object> data = new HashMap<>();
        data.put("mc.tenant.ids", "[{\"tenantnumber\":\"" + TENANT + "\",\"tenantname\":\"" + TENANT + "\"}]");
        data.put("mc.tenant." + TENANT + ".data", System.getProperty("mc.tenant." + TestDB.TENANT + ".data"));
        mc = MCServer.start(data, 0);
        System.setProperty("mc.type", "API");
        System.setProperty("mc.server.url", mc.getUrl());
    }

    @AfterAll
    static void stopMC() {
        if (mcType == null) {
            System.clearProperty("mc.type");
        } else {
            System.setProperty("mc.type", mcType);
        }
        System.clearProperty("mc.server.url");
        if (mc != null) {
            mc.stop();
        }
    }

    @Test
    void theEngineQueriesAnAccountThatTheMCServes() {
        assertTrue(LoginMCService.create() instanceof LoginMCServiceApiImpl);
        assertEquals(TestDB.MARIADB + "," + TestDB.PG, AccountUtils.getAllAccountsOfCurrentEnv().stream()
                .map(Account::getAccountId).collect(Collectors.joining(",")));
        TestDB.use(TestDB.MARIADB);
        RequestContext.get().setTenantId(TENANT);
        assertEquals(1, (int) DB.query(DBRoute.basedata, "SELECT 1", rs -> rs.next() ? rs.getInt(1) : 0));
    }
}
