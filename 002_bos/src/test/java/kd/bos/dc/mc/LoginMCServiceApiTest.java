package kd.bos.dc.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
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
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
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
        data.put("mc.tripinfo", "[{\"accountid\":\"a1\",\"tenantid\":\"" + TENANT + "\",\"user\":\"u1\",\"outsystemflag\":\"1\"},"
                + "{\"accountid\":\"a1\",\"tenantid\":\"" + TENANT + "\",\"user\":\"u2\",\"outsystemflag\":\"2\"}]");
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

    @Test
    void tripInfoIsFilteredByItsFlagAndSavedWebClientFilesAreReadBack() throws Exception {
        LoginMCService service = LoginMCService.create();
        // TripInfo has no getters: of the two users, one has flag 2
        assertEquals(1, service.getTripInfo("2").size());

        assertNull(service.getWebClientFiles(TENANT, "k1"));
        File file = new File();
        file.setName("app.js");
        file.setFileServerPath("/files/app.js");
        file.setServerType("FS");
        file.setDestPath("web/app.js");
        WebClientFiles files = new WebClientFiles();
        files.setTenantId(TENANT);
        files.setKeys("k1");
        files.setIsv("kd");
        files.setDcid(TestDB.MARIADB);
        files.setFiles(Collections.singletonList(file));
        service.setWebClientFiles(files);
        WebClientFiles read = service.getWebClientFiles(TENANT, "k1");
        assertEquals("kd", read.getIsv());
        assertEquals("web/app.js", read.getFiles().get(0).getDestPath());
    }
}
