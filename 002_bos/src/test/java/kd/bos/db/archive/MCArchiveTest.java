/*
 * Writes tenant t9's account data into the test ZooKeeper node that holds the mc.tenant.t9.data
 * property, then checks what MCArchive returns for account a9. The data holds two accounts. Only
 * a9's routes may appear, grouped by main key, with the basedata route listed before its archive
 * routes.
 */
package kd.bos.db.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.RequestContextInfo;
import kd.bos.instance.Instance;
import kd.bos.util.TestZooKeeper;
import kd.bos.zk.ZKFactory;

/**
 * The archive routes of an account come from the management centre's tenant data in ZooKeeper.
 */
class MCArchiveTest {
    /**
     * Account 'other' owns fiarc, which must not show up for a9; a9 lists arc1 and arc2 apart,
     * with logarc between them, so grouping by main key is tested.
     */
    private static final String TENANT_DATA = "[{\"datacenterid\":\"other\",\"archiveInfo\":["
            + "{\"mainKey\":\"fi\",\"key\":\"fiarc\",\"name\":\"F\",\"desc\":\"F\"}]},"
            + "{\"datacenterid\":\"a9\",\"archiveInfo\":["
            + "{\"mainKey\":\"basedata\",\"key\":\"arc1\",\"name\":\"A1\",\"desc\":\"D1\"},"
            + "{\"mainKey\":\"log\",\"key\":\"logarc\",\"name\":\"L\",\"desc\":\"L\"},"
            + "{\"mainKey\":\"basedata\",\"key\":\"arc2\",\"name\":\"A2\",\"desc\":\"D2\"}]}]";

    @BeforeAll
    static void writeTenantData() throws Exception {
        String zkUrl = TestZooKeeper.start();
        // ZooKeeper root, then the cluster name, then config/common/prop/ and the property name.
        String path = ZKFactory.getZkRootPath(zkUrl) + Instance.getClusterName() + "/config/common/prop/mc.tenant.t9.data";
        CuratorFramework client = ZKFactory.getZKClient(zkUrl);
        // Deleted and recreated, so a node left by an earlier run cannot keep older data.
        if (client.checkExists().forPath(path) != null) {
            client.delete().forPath(path);
        }
        client.create().creatingParentsIfNeeded().forPath(path, TENANT_DATA.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void routesOfTheAccountAreGroupedByMainKeyAfterTheCurrentEntry() throws Exception {
        try (AutoCloseable ctx = new RequestContextInfo("t9", "a9").setupThreadRequestContext()) {
            List<RouteInfo> routes = MCArchive.get();
            // Main keys in the order they first appear: basedata, then log.
            assertEquals("basedata,log", routes.stream().map(RouteInfo::getRouteKey).collect(Collectors.joining(",")));
            // basedata's group starts with basedata itself, then arc1 and arc2 in the order the
            // data gives them.
            assertEquals("basedata,arc1,arc2",
                    routes.get(0).getArchiveInfo().stream().map(ArchiveInfo::getKey).collect(Collectors.joining(",")));
            assertTrue(routes.get(0).hasArchiveRoute());

            // The check ignores case; a main route is not an archive route, and another account's
            // route is not one for a9.
            assertTrue(MCArchive.isArchiveRoute("ARC2"));
            assertFalse(MCArchive.isArchiveRoute("basedata"));
            assertFalse(MCArchive.isArchiveRoute("fiarc"));
        }
    }
}
