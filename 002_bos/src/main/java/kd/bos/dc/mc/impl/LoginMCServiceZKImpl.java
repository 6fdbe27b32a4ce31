/*
 * Serves login-time lookups against the management center (MC) in two ways. Tenant lists and
 * per-tenant account-center lists are read from configuration properties holding JSON arrays,
 * which getZKValue parses. Everything else is fetched by sending a parameter map to a fixed MC API
 * path through MCApiUtil: SSO parameters, trip info, WebClient files, key/value data, database
 * instances and gray-release data. Every public method calls PermissionManager.check() before
 * doing any work. getSingleAccount builds on getAllAccounts, which builds on getZKValue. No state
 * is shared between calls except the static logger.
 */
package kd.bos.dc.mc.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBObject;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.mc.MCKey;
import kd.bos.dc.mc.TripInfo;
import kd.bos.dc.mc.tenant.LptaParameter;
import kd.bos.dc.utils.ClusterUtil;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.security.PermissionManager;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.DBResources;

/**
 * MC相关服务
 * 租户及账户中心数据从系统属性（ZK发布的配置项）中读取，其余数据通过调用MC接口获取。
 */
public class LoginMCServiceZKImpl implements LoginMCService {

    private static Log logger = LogFactory.getLog(LoginMCServiceZKImpl.class);

    /**
     * 缓存的全量租户详细数据key
     */
    private static final String MC_ALLTENANT_KEY = "mc.tenant.ids";

    /**
     * 租户中心数据缓存key，根据key取得账户中心信息
     */
    private static final String MC_TENANT_ALLDATA_KEY = "mc.tenant.%s.data";

    /**
     * 获取携程信息
     */
    private static final String MC_API_GET_TRIP_INFO = "/kapi/app/mc/GetCtripInfo";

    /**
     * 获取单个租户信息的url
     */
    private static final String MC_API_GETSINGLETENANT = "/kapi/app/mc/GetSingleDataCenterInfoService";

    /**
     * 获取webclientfiles的url
     */
    private static final String MC_API_GETWEBCLIENTFILESSERVICE = "/kapi/app/mc/GetWebClientFilesService";

    /**
     * save webclientfiles的url
     */
    private static final String MC_API_WEBCLIENTFILESSAVESERVICE = "/kapi/app/mc/WebClientFilesSaveService";


    /**
     * 获取mc存的数据的url
     */
    private static final String MC_API_GET_MC_DATA = "/kapi/app/mc/DataSaveGetService";

    /**
     * 存放数据的url
     */
    private static final String MC_API_SET_MC_DATA = "/kapi/app/mc/DataSaveSetService";

    /**
     * 获取灰度环境信息的url
     */
    private static final String MC_API_GETGRAYENVIRONMENTINFO = "/kapi/app/mc/getGrayEnvironmentInfo";

    /**
     * 记录白名单用户信息的url
     */
    private static final String MC_API_UPDATEGRAYUSERINFO = "/kapi/app/mc/updateGrayUserInfo";

    /**
     * 获取灰度升级的相关应用
     */
    private static final String MC_API_GETGRAYAPPGROUP = "/kapi/app/mc/getGrayAppGroup";

    /**
     * 升级灰度策略
     */
    private static final String MC_API_UPGRADEGRAYSTRATEGY = "/kapi/app/mc/upgradeGrayStrategy";


    /**
     * 获取指定数据中心数据
     *
     * @param currentCenter 账户中心，此处取租户编号
     * @return 成功返回对象，失败返回null
     */
    @Override
    public LptaParameter getLptaParameter(Account currentCenter) {
        PermissionManager.check();
        LptaParameter para = null;

        // 以参数调用mc服务，获取值
        Map<String, Object> map = new HashMap<>(2);
        // The request identifies the tenant and the sandbox, and the current cluster name is used
        // as the sandbox number.
        map.put("tenantNumber", currentCenter.getTenantId());
        map.put("sandBoxNumber", Instance.getClusterName());
        Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETSINGLETENANT, true, null, map);
        // The cast assumes MC answers this path with a flat map; any other shape fails here with a
        // ClassCastException.
        Map<String, String> tenant = (Map<String, String>) obj;

        // 过滤结果
        if (tenant != null) {
            // The expiration goes through String.valueOf, so a numeric value such as 3600 becomes
            // "3600" and a missing one becomes the text "null".
            para = new LptaParameter(currentCenter.getTenantId(), tenant.get(MCKey.KEY_TENANT_SSO_SECRET),
                    String.valueOf(tenant.get(MCKey.KEY_TENANT_SSO_EXPIRATION)), tenant.get(MCKey.KEY_TENANT_SSO_ISLMBCSENCODE));
        }
        // Stays null when MC returns no tenant data.
        return para;
    }

    /**
     * 获取指定租户编号中所有账户中心的信息
     *
     * @param tenantNo 租户编号
     * @return 账户中心集合
     */
    @Override
    public List<Account> getAllAccounts(String tenantNo) {
        PermissionManager.check();
        List<Account> returnList = null;

        // 通过租户下全量数据，得到指定账户中心集合
        List<Map<String, Object>> centerList = getZKValue(String.format(MC_TENANT_ALLDATA_KEY, tenantNo));

        // The key is the tenant-data pattern filled with tenantNo, e.g. tenant "T01" reads
        // property "mc.tenant.T01.data". If that property is missing or empty, getZKValue throws
        // rather than returning null.
        if (centerList != null) {
            returnList = new ArrayList<>(2);
            for (Map<String, Object> centerMap : centerList) {
                Account center = MCApiUtil.getAccount(centerMap);
                // The tenant id is set from the argument, because each entry in the per-tenant
                // list describes only an account center.
                center.setTenantId(tenantNo);
                returnList.add(center);
            }
        }
        return returnList;
    }

    /**
     * 获取指定租户指定账户中心的信息
     *
     * @param accountId 账户中心id
     * @param tenantId  租户id
     * @return 账户中心对象
     */
    @Override
    public Account getSingleAccount(String accountId, String tenantId) {
        PermissionManager.check();
        Account resultAccount = null;
        // An empty accountId returns null without reading any tenant data.
        if (StringUtils.isNotEmpty(accountId)) {
            // 通过租户下全量数据，得到指定账户中心集合
            List<Account> accountList = getAllAccounts(tenantId);
            // The loop does not stop at the first match, so if several account ids match without
            // regard to case, the last one in the list is returned.
            for (Account account : accountList) {
                if (account.getAccountId().equalsIgnoreCase(accountId)) {
                    resultAccount = account;
                }
            }
        }
        return resultAccount;
    }

    /**
     * 获取全量租户数据
     *
     * @return 全量租户集合
     */
    @Override
    public List<TenantInfo> getWholeTenantsByCurrentEnv() {
        PermissionManager.check();
        List<TenantInfo> list = new ArrayList<>(16);
        // Reads the all-tenants property. An unpublished or empty property ends in a KDException
        // from getZKValue.
        List<Map<String, Object>> lstTenant = getZKValue(MC_ALLTENANT_KEY);
        for (Map<String, Object> t : lstTenant) {
            // String.valueOf turns a missing number or name into the text "null" instead of
            // leaving it null.
            TenantInfo info = new TenantInfo(String.valueOf(t.get(MCKey.KEY_TENANT_NUMBER)), String.valueOf(t.get(MCKey.KEY_TENANT_NAME)));
            Object instanceNumber = t.get(MCKey.KEY_TENANT_INSTANCENUMBER);
            if (Objects.nonNull(instanceNumber)) {
                info.setInstanceNumber(String.valueOf(instanceNumber));
            }
            Object joinImprovement = t.get(MCKey.KEY_TENANT_JOINIMPROVEMENT);
            if (Objects.nonNull(joinImprovement)) {
                // The value must be a String. parseBoolean yields true only for "true" in any
                // letter case, so "yes" or "1" gives false.
                info.setJoinImprovement(Boolean.parseBoolean((String) joinImprovement));
            }
            Object createTime = t.get(MCKey.KEY_TENANT_CREATE_TIME);
            // Becomes null unless the stored time is a Long, an Integer or a numeric string.
            info.setCreateTime(MCCommon.getLongObject(createTime));

            // The create-version entry is a list of {product number, product version} maps,
            // flattened here into productNumber -> productVersion. For example,
            // [{P1,"1.0"},{P1,"2.0"}] ends as {P1="2.0"}, because a later duplicate overwrites an
            // earlier one.
            List<Map<String, Object>> versionList = (List<Map<String, Object>>) t.get(MCKey.KEY_TENANT_CREATE_VERSION);
            Map<String, String> firstVersionMap = new HashMap<>();
            if (versionList != null) {
                for (Map<String, Object> versionMap : versionList) {
                    String productNumber = MCApiUtil.getString(versionMap.get(MCKey.KEY_TENANT_CREATE_VERSION_PRODUCT_NUMBER));
                    String productVersion = MCApiUtil.getString(versionMap.get(MCKey.KEY_TENANT_CREATE_VERSION_PRODUCT_VERSION));
                    firstVersionMap.put(productNumber, productVersion);
                }
                // The create version is only set when the entry exists, so tenants without it keep
                // whatever default TenantInfo has.
                info.setCreateVersion(firstVersionMap);
            }
            list.add(info);
        }
        return list;
    }

    /**
     * 获取携程数据
     *
     * @param outsystemflag 外部系统标记
     * @return 携程数据集合
     */
    @Override
    public List<TripInfo> getTripInfo(String outsystemflag) {
        PermissionManager.check();
        List<TripInfo> list = new ArrayList<>(2);
        Map<String, Object> map = new HashMap<>(2);
        // The cluster used for data-center lookups, not necessarily Instance.getClusterName(),
        // identifies the trip data to fetch.
        String clusterName = ClusterUtil.getClusterNameForUsingDataCenter();
        map.put("clusterName", clusterName);
        map.put("outSystemFlag", outsystemflag);
        Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_TRIP_INFO, true, null, map);
        List<Map<String, Object>> lstTenant = (List<Map<String, Object>>) obj;
        for (Map<String, Object> t : lstTenant) {
            TripInfo info = new TripInfo();
            // Each field passes through String.valueOf, so missing keys become the text "null".
            info.setAccountId(String.valueOf(t.get(MCKey.KEY_TRIP_INFO_ACCOUNT_ID)));
            info.setTenantId(String.valueOf(t.get(MCKey.KEY_TRIP_INFO_TENANT_ID)));
            info.setUser(String.valueOf(t.get(MCKey.KEY_TRIP_INFO_USER)));
            list.add(info);
        }
        return list;
    }

    /**
     * Reads a configuration property holding a JSON array of objects and parses it into a list of
     * HashMaps. Missing or malformed data both raise KDException with code loginMCServerFailed,
     * and the message is prefixed with the data-center cluster name and names the key.
     */
    private List<Map<String, Object>> getZKValue(String key) {
        String value = ConfigurationUtil.getString(key, null);
        if (StringUtils.isEmpty(value)) {
            throw new KDException(LoginErrorCode.loginMCServerFailed,
                    ClusterUtil.getClusterNameForUsingDataCenter() +
                            String.format(DBResources.getString("租户中心数据未发布到ZK，请在配置管理中心发布相关配置项。key=%s", "LoginMCServiceZKImpl_0", "bos-dbengine"), key));
        }

        List<Map<String, Object>> list = new ArrayList<>();
        try {
            // The initial empty list is always replaced by the parse result or abandoned by the
            // throw below.
            list = JSONUtils.cast(value, ArrayList.class, new Class[]{HashMap.class});
        } catch (IOException e) {
            // The parse error is logged with its cause before being rethrown as KDException,
            // because the rethrown exception carries only the message.
            String errorMessage = ClusterUtil.getClusterNameForUsingDataCenter() + String.format(DBResources.getString("从ZK中获取的json串解析-->List<Map<String,Object>>出错。key=%s", "LoginMCServiceZKImpl_1", "bos-dbengine"), key);
            logger.error(errorMessage, e);
            throw new KDException(LoginErrorCode.loginMCServerFailed, errorMessage);
        }
        return list;
    }

    /**
     * 获取WebClient文件信息
     */
    @Override
    public WebClientFiles getWebClientFiles(String tenantId, String keys) throws Exception {
        PermissionManager.check();
        // Both tenantId and keys are required. They are checked in this order, so the first empty
        // one is reported.
        if (StringUtils.isEmpty(tenantId)) {
            throw new Exception(DBResources.getString("参数错误,检测到tenantId为空", "LoginMCServiceZKImpl_2", "bos-dbengine"));
        }
        if (StringUtils.isEmpty(keys)) {
            throw new Exception(DBResources.getString("参数错误,检测到keys为空", "LoginMCServiceZKImpl_3", "bos-dbengine"));
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("tenantid", tenantId);
        map.put("keys", keys);
        Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETWEBCLIENTFILESSERVICE, true, null, map);
        // A String reply from MC is treated as "no files" and yields null rather than a parse
        // attempt.
        if (obj instanceof String) {
            return null;
        }
        Map<String, Object> centerMap = (Map<String, Object>) obj;
        return MCApiUtil.getWebClientFiles(centerMap);
    }

    /**
     * 保存WebClient文件信息
     */
    @Override
    public void setWebClientFiles(WebClientFiles webClientFiles) throws Exception {
        PermissionManager.check();
        // A null argument is silently ignored and no MC call is made.
        if (webClientFiles != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("tenantid", webClientFiles.getTenantId());
            map.put("keys", webClientFiles.getKeys());
            map.put("isv", webClientFiles.getIsv());
            map.put("dcid", webClientFiles.getDcid());
            map.put("accountId", webClientFiles.getAccountId());
            // The File objects are flattened into plain maps so the request body holds only simple
            // values.
            map.put("files", getFilesMap(webClientFiles.getFiles()));
            map.put("relativePath", webClientFiles.getIsRelativePath());
            // This save call alone passes MCApiUtil's custom timeout. The MC response is
            // discarded.
            MCApiUtil.getMCAPIInfo(MC_API_WEBCLIENTFILESSAVESERVICE, true, null, map,MCApiUtil.getCustTimeout());
        }
    }

    /**
     * Always returns a list, empty when files is null. Each File becomes a map keyed destpath,
     * fileserverpath, name, servertype and needupdate.
     */
    private Object getFilesMap(List<File> files) {
        List<Map<String, Object>> fileMaps = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                Map<String, Object> map = new HashMap<>();
                map.put("destpath", file.getDestPath());
                map.put("fileserverpath", file.getFileServerPath());
                map.put("name", file.getName());
                map.put("servertype", file.getServerType());
                map.put("needupdate", file.isNeedUpdate());
                fileMaps.add(map);
            }
        }
        return fileMaps;
    }


    /**
     * mc存放值，数据存在租户中心
     *
     * @param DCID  数据中心ID
     * @param key   key
     * @param value key对应的值
     */
    @Override
    public void setMCData(String DCID, String key, String value) throws Exception {
        PermissionManager.check();
        // DCID, key and value are all required and are checked in that order. The first empty one
        // raises a plain Exception with a localized message.
        if (StringUtils.isEmpty(DCID)) {
            throw new Exception(DBResources.getString("参数错误,检测到DCID为空", "LoginMCServiceZKImpl_4", "bos-dbengine"));
        }
        if (StringUtils.isEmpty(key)) {
            throw new Exception(DBResources.getString("参数错误,检测到key为空", "LoginMCServiceZKImpl_5", "bos-dbengine"));
        }
        if (StringUtils.isEmpty(value)) {
            throw new Exception(DBResources.getString("参数错误,检测到value为空", "LoginMCServiceZKImpl_6", "bos-dbengine"));
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("DCID", DCID);
        map.put("key", key);
        map.put("value", value);
        // The MC reply is ignored, so only an exception from MCApiUtil signals failure.
        MCApiUtil.getMCAPIInfo(MC_API_SET_MC_DATA, true, null, map);
    }

    /**
     * mc获取值，数据存在租户中心
     */
    @Override
    public String getMCData(String DCID, String key) throws Exception {
        PermissionManager.check();
        String returnValue = null;
        if (StringUtils.isEmpty(DCID)) {
            throw new Exception(DBResources.getString("参数错误,检测到DCID为空", "LoginMCServiceZKImpl_4", "bos-dbengine"));
        }
        if (StringUtils.isEmpty(key)) {
            throw new Exception(DBResources.getString("参数错误,检测到key为空", "LoginMCServiceZKImpl_5", "bos-dbengine"));
        }

        Map<String, Object> map = new HashMap<>(2);
        map.put("DCID", DCID);
        map.put("key", key);
        // A KDException with error code "626" is swallowed and the method returns null. Any other
        // code is rethrown unchanged.
        try {
            Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);
            if (obj != null) {
                // Any non-null reply is converted with toString, so non-string payloads come back
                // in their toString form.
                returnValue = obj.toString();
            }
        } catch (KDException e) {
            // 错误码626时不抛出，返回null
            if (!"626".equals(e.getErrorCode().getCode())) {
                throw e;
            }
        }
        return returnValue;
    }

    /**
     * Validates dataCenterId, asks MC for the data center's database instances, and maps each
     * reply entry's name and number into a DBObject. The result is an empty list when MC returns
     * null.
     */
    @Override
    public List<DBObject> getDbInstanceList(String dataCenterId) throws Exception {
        PermissionManager.check();
        List<DBObject> returnList = new ArrayList<>();
        if (StringUtils.isEmpty(dataCenterId)) {
            throw new Exception(DBResources.getString("参数错误,检测到dataCenterId为空", "LoginMCServiceZKImpl_7", "bos-dbengine"));
        }

        Map<String, Object> map = new HashMap<>(2);
        map.put("dataCenterId", dataCenterId);
        try {
            Object obj = MCApiUtil.getMCAPIInfo("/kapi/app/mc/GetDbInstanceListService", true, null, map);
            if (obj != null) {
                List<Map<String, Object>> dbMapList = (List<Map<String, Object>>) obj;
                for (Map<String, Object> dbMap : dbMapList) {
                    DBObject dbObject = new DBObject();
                    dbObject.setName(MCApiUtil.getString(dbMap.get("name")));
                    dbObject.setNumber(MCApiUtil.getString(dbMap.get("number")));
                    returnList.add(dbObject);
                }
            }
            return returnList;
        } catch (Exception e) {
            // Logged here and rethrown unchanged, so callers still receive the original exception.
            logger.error(e);
            throw e;
        }
    }

    /**
     * 是否为MC灰度环境
     */
    @Override
    public Boolean getGrayEnvironmentInfo() throws Exception {
        // Returns true when either isBGDeploy or isCurrentGreen in the reply parses as true. For
        // example, {isBGDeploy:"false", isCurrentGreen:"TRUE"} gives true. A null reply, both
        // flags false or absent, or a KDException (logged at info and swallowed) all give false.
        // Other exceptions propagate.
        PermissionManager.check();
        try {
            String clusterName = Instance.getClusterName();
            Map<String, Object> map = new HashMap<>(2);
            map.put("clusterNumber", clusterName);
            Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETGRAYENVIRONMENTINFO, true, null, map);
            if (obj != null) {
                Map<String, Object> objectMap = (Map<String, Object>) obj;
                String isBGDeploy = MCApiUtil.getString(objectMap.get("isBGDeploy"));
                if (StringUtils.isNotEmpty(isBGDeploy) && Boolean.parseBoolean(isBGDeploy)) {
                    return true;
                }
                String isCurrentGreen = MCApiUtil.getString(objectMap.get("isCurrentGreen"));
                if (StringUtils.isNotEmpty(isCurrentGreen) && Boolean.parseBoolean(isCurrentGreen)) {
                    return true;
                }
                return false;
            }
        } catch (KDException e) {
            logger.info(e.getMessage());
        }
        return false;
    }

    /**
     * 记录白名单用户信息
     */
    @Override
    public void updateGrayUserInfo(Map<String, Object> map) throws Exception {
        PermissionManager.check();
        try {
            // The caller's map is sent as the request body unchanged. A KDException is logged at
            // info level and rethrown.
            MCApiUtil.getMCAPIInfo(MC_API_UPDATEGRAYUSERINFO, true, null, map);
            return;
        } catch (KDException e) {
            logger.info(e.getMessage());
            throw e;
        }
    }

    /**
     * 获取灰度升级的相关应用
     */
    @Override
    public Map<String, Object> getGrayAppGroup() throws Exception {
        PermissionManager.check();
        try {
            String clusterName = Instance.getClusterName();
            Map<String, Object> map = new HashMap<>(2);
            map.put("clusterNumber", clusterName);
            // Asks MC for the gray app groups of the current cluster. A null reply returns null,
            // and any other reply is cast to a map without checking its shape.
            Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETGRAYAPPGROUP, true, null, map);
            if (obj == null) {
                return null;
            }
            return (Map<String, Object>) obj;
        } catch (KDException e) {
            logger.info(e.getMessage());
            throw e;
        }
    }

    /**
     * 升级灰度策略
     */
    @Override
    public void upgradeGrayStrategy(Map<String, Object> userMap) throws Exception {
        PermissionManager.check();
        try {
            // The caller's map is sent as the request body unchanged, and the reply is discarded.
            MCApiUtil.getMCAPIInfo(MC_API_UPGRADEGRAYSTRATEGY, true, null, userMap);
            return;
        } catch (KDException e) {
            logger.info(e.getMessage());
            throw e;
        }
    }

    /**
     * A thin pass-through to MCApiUtil.callMcApiService that adds the permission check and logs
     * any KDException at info level before rethrowing it.
     */
    @Override
    public String callMcApiService(String url, String contentType, Map<String, String> header, Map<String, Object> params, int timeOut) throws Exception {
        PermissionManager.check();
        try {
            return MCApiUtil.callMcApiService(url, contentType, header, params, timeOut);
        } catch (KDException e) {
            logger.info(e.getMessage());
            throw e;
        }
    }

}
