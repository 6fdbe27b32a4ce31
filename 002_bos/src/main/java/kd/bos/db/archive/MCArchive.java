/*
 * Reads each tenant's data-center list from ZooKeeper, picks the entry whose datacenterid equals
 * the current account id, and turns its archive settings into route lists. get() groups the
 * entry's archiveInfo by main route key, each route starting with a current-period entry keyed by
 * the route key itself; get(routeKey) picks one of those routes. get(routeKey, entityNumber)
 * narrows a route to the archives an entity actually has, using the ES log archives from
 * getESArchiveInfo instead of the database routes for log entities when any exist. Every lookup
 * reads ZooKeeper again through getDCInfo, and the tenant and account come from the request
 * context.
 */
package kd.bos.db.archive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bundle.Resources;
import kd.bos.db.RequestContextInfo;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkModule;

import org.apache.curator.framework.CuratorFramework;

@SdkModule(name="kd.bos.archive", desc="归档路由获取")
public class MCArchive
{
  private static final Log log = LogFactory.getLog("DB");
  private static final String ZK_SEP = "/";
  private static final String ZK_COMMON_PROP_PATH = "config/common/prop";
  /**
   * The placeholder is filled with the tenant id to build the ZooKeeper node name holding that
   * tenant's data-center list.
   */
  private static final String ZK_TENANT_DATA_KEY = "mc.tenant.%s.data";
  private static final Log LOG = LogFactory.getLog("DB");

  /**
   * LogicArchiveRoute compares the real part of an archive key to this value to mark
   * current-database keys.
   */
  @SdkInternal
  public static final String CURRENT_ARCHIVE_ROUTE = "cur_database";

  @SdkInternal
  public static RouteInfo get(String routeKey)
  {
    long ts = System.currentTimeMillis();
    RouteInfo routeInfo = new RouteInfo();
    try {
      if ((StringUtils.isEmpty(routeKey)) || (!DBArchiveRuntime.get().getArchiveAccountEnable())) return routeInfo; 
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    List<RouteInfo> routeInfoList = get();
    for (RouteInfo info : routeInfoList) {
      if (routeKey.equals(info.getRouteKey())) {
        routeInfo = info;
        break;
      }
    }
    // Failing to serialise the result to JSON is only logged, so the lookup still returns.
    if (log.isInfoEnabled()) {
      long ms = System.currentTimeMillis() - ts;
      StringBuilder msg = new StringBuilder("----MCArchive.get(String routeKey)@").append(routeKey)
        .append("->return").append("----\r\n");
      try {
        msg.append(JSONUtils.toString(routeInfo));
      } catch (IOException e) {
        LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
      }
      msg.append("\r\n").append("#cost:").append(ms).append("ms\r\n");
      log.info(msg.toString());
    }
    return routeInfo;
  }

  /**
   * Builds the route for one entity: the current entry first, then one entry for each archive key
   * the runtime reports for the entity that can be resolved; keys that resolve to nothing are
   * dropped. Any failure, including a bad cast of the runtime's result, is rethrown wrapped in a
   * RuntimeException.
   */
  public static RouteInfo get(String routeKey, String entityNumber) {
    long ts = System.currentTimeMillis();
    try {
      if ((StringUtils.isEmpty(routeKey)) || (StringUtils.isEmpty(entityNumber)) || (!DBArchiveRuntime.get().getArchiveAccountEnable()))
        return new RouteInfo();

      Object entityArchiveKeys = DBArchiveRuntime.get().loadHasArchiveEntity(entityNumber);
      if (entityArchiveKeys == null) {
        return new RouteInfo();
      }
      Boolean isLogEntity = DBArchiveRuntime.get().isLogEntity(entityNumber);
      Map<String, ArchiveInfo> existArchiveInfoList = new HashMap<>();
      List<ArchiveInfo> esArchiveInfoList;
      boolean enableElastic = false;
      // For a log entity with at least one ES archive, the ES archives are the only lookup source
      // and the database routes are never read.
      if (isLogEntity.booleanValue()) {
        esArchiveInfoList = getESArchiveInfo();
        enableElastic = !esArchiveInfoList.isEmpty();
        if (enableElastic) {
          // The merge function keeps the later entry, so when two archives share a key the last
          // one listed wins.
          existArchiveInfoList = esArchiveInfoList.stream().collect(Collectors.toMap(ArchiveInfo::getKey, info -> info, (oldInfo, newInfo) -> newInfo));
        }
      }
      List<ArchiveInfo> archiveInfoList;
      if (!enableElastic) {
        RouteInfo routeInfo = get(routeKey);
        // hasArchiveRoute is false when the route holds only its current entry, and the lookup map
        // then stays empty.
        if (routeInfo.hasArchiveRoute()) {
          archiveInfoList = routeInfo.getArchiveInfo();
          existArchiveInfoList = archiveInfoList.stream().collect(Collectors.toMap(ArchiveInfo::getKey, info -> info, (oldInfo, newInfo) -> newInfo));
        }
      }
      RouteInfo routeInfo = new RouteInfo(routeKey);
      routeInfo.getArchiveInfo().add(getCurrent(routeKey));

      for (String archiveKey : (List<String>)entityArchiveKeys) {
        ArchiveInfo archiveInfo = existArchiveInfoList.get(archiveKey);
        if (archiveInfo == null) {
          LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveKey);
          if (logicArchiveRoute.isLogicArchiveRoute()) {
            // A current-database logic key such as cur_database$1 needs no real archive entry; it
            // becomes an entry keyed cur_database$1 with null name and desc unless a plan name
            // fills them.
            if (logicArchiveRoute.isCurrentArchive()) {
              archiveInfo = new ArchiveInfo(logicArchiveRoute.getRealArchiveKey() + logicArchiveRoute.getLogicSuffix(), null, null);
            } else {
              // For a key such as arc01$1, the real archive arc01 must be in the lookup map; if
              // its name is A, the entry becomes arc01$1 named A$1, otherwise the key is skipped.
              ArchiveInfo realArchiveInfo = existArchiveInfoList.get(logicArchiveRoute.getRealArchiveKey());
              if (realArchiveInfo != null) {
                archiveInfo = logicArchiveRoute.getLogic2ArchiveInfo(realArchiveInfo);
              }
            }
          }
        }
        if (archiveInfo != null) {
          // A plan name stored for the resolved key replaces both name and desc, including names
          // derived from a logic suffix.
          String planName = (String)DBArchiveRuntime.get().loadArchivePlanName(archiveInfo.getKey());
          if (planName != null) {
            archiveInfo.setName(planName);
            archiveInfo.setDesc(planName);
          }
          routeInfo.getArchiveInfo().add(archiveInfo);
        }
      }

      if (log.isInfoEnabled()) {
        long ms = System.currentTimeMillis() - ts;
        StringBuilder msg = new StringBuilder("----MCArchive.get(String routeKey, String entityNumber)@")
          .append(routeKey).append("@").append(entityNumber).append("----\r\n")
          .append("->isLogEntity:").append(isLogEntity).append(",enableElastic:").append(enableElastic).append("----\r\n")
          .append("->return").append("----\r\n");
        try {
          msg.append(JSONUtils.toString(routeInfo));
        } catch (IOException e) {
          LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        msg.append("\r\n").append("#cost:").append(ms).append("ms\r\n");
        log.info(msg.toString());
      }
      return routeInfo;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @SdkInternal
  public static boolean isArchiveRoute(String routeKey) {
    routeKey = routeKey.trim().toLowerCase(Locale.ENGLISH);
    List<RouteInfo> allRoutes = get();
    for (RouteInfo ri : allRoutes) {
      for (ArchiveInfo item : ri.getArchiveInfo()) {
        // The second test skips each route's current entry, whose key equals the route key, so a
        // main route key alone does not count as an archive route.
        if ((routeKey.equals(item.getKey())) && (!ri.getRouteKey().equals(item.getKey()))) {
          return true;
        }
      }
    }
    return false;
  }

  @SdkInternal
  public static List<Map> __getAllDCInfo(String tenantId) {
    String zkUrl = System.getProperty("configUrl");
    String rootPath = ZKFactory.getZkRootPath(zkUrl);
    String tenantDataKey = String.format(ZK_TENANT_DATA_KEY, new Object[] { tenantId });
    // The path joins the ZooKeeper root, the cluster name, config/common/prop and the tenant node
    // name, with no separator added between root and cluster name.
    String tenantDataPath = rootPath + Instance.getClusterName() + ZK_SEP + ZK_COMMON_PROP_PATH + ZK_SEP + tenantDataKey;
    CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);
    try {
      byte[] values = zkClient.getData().forPath(tenantDataPath);
      if (Objects.isNull(values))
        return null;

      String data = new String(values, StandardCharsets.UTF_8);
      return JSONUtils.cast(data, ArrayList.class);
    } catch (Exception e) {
      LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
    }
    return null;
  }

  @SdkInternal
  public static Map getDCInfo(String accountId, String tenantId)
  {
    String zkUrl = System.getProperty("configUrl");
    String rootPath = ZKFactory.getZkRootPath(zkUrl);
    String tenantDataKey = String.format(ZK_TENANT_DATA_KEY, new Object[] { tenantId });
    String tenantDataPath = rootPath + Instance.getClusterName() + ZK_SEP + ZK_COMMON_PROP_PATH + ZK_SEP + tenantDataKey;
    CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);
    try {
      byte[] values = zkClient.getData().forPath(tenantDataPath);
      if (Objects.isNull(values)) {
        // This exception is caught a few lines below, so missing node data is logged and ends as a
        // null result.
        throw new Exception("Value from zk is null, key:" + tenantDataKey);
      }
      String data = new String(values, StandardCharsets.UTF_8);
      ArrayList dcs = JSONUtils.cast(data, ArrayList.class);
      for (Object o : dcs) {
        LinkedHashMap dc = (LinkedHashMap)o;
        if (Objects.isNull(dc.get("datacenterid")))
          continue;

        String dcId = (String)dc.get("datacenterid");
        if (!accountId.equals(dcId))
          continue;

        return dc;
      }
      return null;
    } catch (Exception e) {
      LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
    }return null;
  }

  @SdkInternal
  public static List<RouteInfo> get()
  {
    long ts = System.currentTimeMillis();
    List rs = new ArrayList();
    RequestContextInfo rc;
    try {
      rc = RequestContextInfo.get();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    Map dc = getDCInfo(rc.getAccountId(), rc.getTenantId());
    if (dc == null) {
      return rs;
    }
    List routeInfoList = getFromJson(dc.get("archiveInfo"));

    if (log.isInfoEnabled()) {
      long ms = System.currentTimeMillis() - ts;
      StringBuilder msg = new StringBuilder("----MCArchive.get()@").append("->return").append("----\r\n");
      try {
        msg.append(JSONUtils.toString(routeInfoList));
      } catch (IOException e) {
        LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
      }
      msg.append("\r\n").append("#cost:").append(ms).append("ms\r\n");
      log.info(msg.toString());
    }
    return routeInfoList;
  }

  @SdkInternal
  private static List<RouteInfo> getFromJson(Object archiveInfo) {
    if (Objects.isNull(archiveInfo)) {
      return Collections.emptyList();
    }
    Map routeInfoMap = new HashMap();
    List<String> mainKeys = new ArrayList<>();
    ArrayList archiveKeys = (ArrayList)archiveInfo;

    for (Object o : archiveKeys) {
      LinkedHashMap archiveKey = (LinkedHashMap)o;
      String mainKey = (String)archiveKey.get("mainKey");
      RouteInfo routeInfo = (RouteInfo)routeInfoMap.get(mainKey);
      if (Objects.isNull(routeInfo)) {
        // A new route always starts with its current entry, so that entry stays first no matter
        // how many archives follow.
        routeInfo = new RouteInfo(mainKey);
        routeInfo.getArchiveInfo().add(getCurrent(mainKey));
      }

      String key = (String)archiveKey.get("key");
      String name = (String)archiveKey.get("name");
      String desc = (String)archiveKey.get("desc");
      routeInfo.getArchiveInfo().add(new ArchiveInfo(key, name, desc));

      // Putting again is harmless for an existing route, since the same RouteInfo object is stored
      // under the same key.
      routeInfoMap.put(mainKey, routeInfo);
      if (!mainKeys.contains(mainKey))
        mainKeys.add(mainKey);
    }
    List rs = new ArrayList(mainKeys.size());
    for (String mainKey : mainKeys) {
      rs.add((RouteInfo)routeInfoMap.get(mainKey));
    }
    return rs;
  }

  @SdkInternal
  private static ArchiveInfo getCurrent(String routeKey) {
    String currentLabel = Resources.get("bos-dbengine", "MCArchive_0", "当期", new Object[0]);
    return new ArchiveInfo(routeKey, currentLabel, currentLabel);
  }

  @SdkInternal
  public static List<ArchiveInfo> getESArchiveInfo() {
    long ts = System.currentTimeMillis();
    List rs = new ArrayList();
    RequestContextInfo rc;
    try {
      rc = RequestContextInfo.get();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    Map dc = getDCInfo(rc.getAccountId(), rc.getTenantId());
    if (dc == null) {
      return rs;
    }

    boolean enableElastic = false;
    try {
      enableElastic = Objects.isNull(dc.get("isEslogEnable")) ? false : ((Boolean)dc.get("isEslogEnable")).booleanValue();
    } catch (Exception ex) {
      log.error("MC config error: isEslogEnable not found.");
    }
    if (!enableElastic) {
      log.info("----MCArchive.getES()@->isEslogEnable:false");
      return rs;
    }
    List routeInfoList = new ArrayList();
    if (enableElastic) {
      routeInfoList = getESArchiveInfo(dc.get("esArchiveCluster"));
    }
    if (log.isInfoEnabled()) {
      long ms = System.currentTimeMillis() - ts;
      StringBuilder msg = new StringBuilder("----MCArchive.getES()@")
        .append("->isEslogEnable:").append(enableElastic).append("----\r\n")
        .append("->return").append("----\r\n");
      try {
        msg.append(JSONUtils.toString(routeInfoList));
      } catch (IOException e) {
        LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
      }
      msg.append("\r\n").append("#cost:").append(ms).append("ms\r\n");
      log.info(msg.toString());
    }
    return routeInfoList;
  }

  @SdkInternal
  private static List<ArchiveInfo> getESArchiveInfo(Object esLogArchiveInfo) {
    if (Objects.isNull(esLogArchiveInfo)) {
      return Collections.emptyList();
    }
    List archiveInfo = new ArrayList();
    ArrayList archiveKeys = (ArrayList)esLogArchiveInfo;

    for (Object o : archiveKeys) {
      LinkedHashMap archiveKey = (LinkedHashMap)o;
      String key = ((String)archiveKey.get("key")).trim();
      String name = (String)archiveKey.get("name");
      String desc = (String)archiveKey.get("desc");
      archiveInfo.add(new ArchiveInfo(key, ArchiveRouteType.ES, name, desc));
    }
    return archiveInfo;
  }
}
