/*
 * Implements the login-side management-center service by sending each request through
 * MCApiUtil.getMCAPIInfo (or MCApiUtil.callMcApiService) to a fixed "/kapi/app/mc/..." or
 * "/login/..." path and turning the returned maps and lists into TenantInfo, Account, TripInfo,
 * DBObject or WebClientFiles objects. Every public method calls PermissionManager.check() first,
 * then builds a small HashMap of request parameters, often holding the cluster name from
 * ClusterUtil or Instance. Calls share no state beyond the logger and the path constants, so they
 * can be made in any order. Argument checks throw an Exception with a localized DBResources
 * message before any remote call is made.
 */
package kd.bos.dc.mc.impl;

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
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.security.PermissionManager;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.DBResources;

/**
 * 登录服务接口实现类
 * 所有登录服务接口
 */
public class LoginMCServiceApiImpl implements LoginMCService {
	 /**
	  * Used only to record exceptions, at error level in getDbInstanceList and at info level in
	  * the gray-release methods and callMcApiService.
	  */
	 private Log logger = LogFactory.getLog(LoginMCServiceApiImpl.class);
    /**
     * Path for one tenant's SSO settings, read only by getLptaParameter.
     */
    private final static String MC_API_GETSINGLETENANT = "/kapi/app/mc/GetSingleDataCenterInfoService";
    //获取数据中心列表
    private final static String MC_API_GET_ALLDATACENTER = "/kapi/app/mc/GetDataCenterInfoService";
    //获取指定数据中心
    private final static String MC_API_GET_SINGLE_DATACENTER = "/login/getdatacenterbyid";
    //根据集群名称查询租户列表接口
    private final static String MC_API_GET_ALL_TENANTS_BY_CLUSTER_NAME = "/kapi/app/mc/GetTenantInfoService";
    //获取携程用户信息
    private final static String MC_API_GET_TRIP_INFO = "/kapi/app/mc/GetCtripInfo";
    
    /**
     * 获取组件下载文件接口
     */
    private final static String MC_API_GETWEBCLIENTFILESSERVICE = "/kapi/app/mc/GetWebClientFilesService";
    /**
     * 保存组件下载文件接口
     */
    private final static String MC_API_WEBCLIENTFILESSAVESERVICE = "/kapi/app/mc/WebClientFilesSaveService";
    /**
     * 获取云中心数据接口
     */
    private final static String MC_API_GET_MC_DATA = "/kapi/app/mc/DataSaveGetService";
    /**
     *  设置云中心数据接口
     */
    private final static String MC_API_SET_MC_DATA = "/kapi/app/mc/DataSaveSetService";
    
    /**
     * 灰度接口
     */
    private final static String MC_API_GETGRAYENVIRONMENTINFO = "/kapi/app/mc/getGrayEnvironmentInfo";
    /**
     * Each of these gray-release paths is used by exactly one method whose name matches the path's
     * last segment.
     */
    private final static String MC_API_UPDATEGRAYUSERINFO = "/kapi/app/mc/updateGrayUserInfo";
    private final static String MC_API_GETGRAYAPPGROUP = "/kapi/app/mc/getGrayAppGroup";
    private final static String MC_API_UPGRADEGRAYSTRATEGY = "/kapi/app/mc/upgradeGrayStrategy";

    
    /**
     * Lists the tenants of the cluster chosen by ClusterUtil.getClusterNameForUsingDataCenter and
     * builds one TenantInfo per returned map, keeping the response order. The response is cast
     * straight to a list of maps. Number and name go through String.valueOf, so a missing key
     * becomes the text "null" rather than a null field.
     */
    @Override
    public List<TenantInfo> getWholeTenantsByCurrentEnv() {
    	PermissionManager.check();
        List<TenantInfo> list = new ArrayList<>(2);
        Map<String, Object> map = new HashMap<>(2);
        String clusterName = ClusterUtil.getClusterNameForUsingDataCenter();
        map.put("clusterName", clusterName);
        Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_ALL_TENANTS_BY_CLUSTER_NAME, true, null, map);
        List<Map<String, Object>> lstTenant = (List<Map<String, Object>>)obj;
        for (Map<String, Object> t : lstTenant){
            TenantInfo info = new TenantInfo(String.valueOf(t.get(MCKey.KEY_TENANT_NUMBER)),
            		(String.valueOf(t.get(MCKey.KEY_TENANT_NAME))));
            Object instanceNumber = t.get(MCKey.KEY_TENANT_INSTANCENUMBER);
            // Instance number is set only when the key is present, so an absent value leaves
            // whatever TenantInfo holds by default.
            if(Objects.nonNull(instanceNumber)){
            	info.setInstanceNumber(String.valueOf(instanceNumber));
            }
            Object joinImprovement = t.get(MCKey.KEY_TENANT_JOINIMPROVEMENT);
			if(Objects.nonNull(joinImprovement)){
				// The value is cast to String before parsing, so parseBoolean yields true only for
				// "true" in any letter case, e.g. "TRUE" gives true and "yes" gives false.
				info.setJoinImprovement(Boolean.parseBoolean((String)joinImprovement));
			}
			Object createTime = t.get(MCKey.KEY_TENANT_CREATE_TIME);
			info.setCreateTime(MCCommon.getLongObject(createTime));
			List<Map<String, Object>> versionList = (List<Map<String, Object>>)t.get(MCKey.KEY_TENANT_CREATE_VERSION);
			// Builds a product number to version map; if two entries share a product number, the
			// later version overwrites the earlier one.
			Map<String, String> firstVersionMap = new HashMap<>();
			if(versionList != null){
				for (Map<String, Object> versionMap : versionList) {
					String productNumber = MCApiUtil.getString(versionMap.get(MCKey.KEY_TENANT_CREATE_VERSION_PRODUCT_NUMBER));
					String productVersion = MCApiUtil.getString(versionMap.get(MCKey.KEY_TENANT_CREATE_VERSION_PRODUCT_VERSION));
					firstVersionMap.put(productNumber, productVersion);
				}
				// Create version is set only when the response carries a version list; otherwise
				// setCreateVersion is never called for this tenant.
				info.setCreateVersion(firstVersionMap);
			}
            list.add(info);
        }
        return list;
    }

    /**
     * Asks for the SSO settings of the account's tenant within the sandbox named by
     * Instance.getClusterName and wraps them in an LptaParameter; a null response yields null.
     * currentCenter must be non-null because its tenant id is read before the call.
     */
    @Override
    public LptaParameter getLptaParameter(Account currentCenter) {
    	PermissionManager.check();
        LptaParameter para = null;
        Map<String, Object> map = new HashMap<>(2);
        map.put("tenantNumber", currentCenter.getTenantId());
        map.put("sandBoxNumber", Instance.getClusterName());
        Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETSINGLETENANT, true, null, map);
        Map<String, String> tenant = (Map<String, String>)obj;
        if(tenant != null){
            // Secret and encode flag are taken from the map as they are, while the expiration goes
            // through String.valueOf, so a numeric expiration such as 3600 becomes "3600" and a
            // missing one becomes "null".
            para = new LptaParameter(currentCenter.getTenantId(),
                    tenant.get(MCKey.KEY_TENANT_SSO_SECRET),String.valueOf(tenant.get(MCKey.KEY_TENANT_SSO_EXPIRATION)), 
                    tenant.get(MCKey.KEY_TENANT_SSO_ISLMBCSENCODE));
        }
        return para;
    }

    /**
     * Returns null, not an empty list, when the API returns null. Otherwise each data-center map
     * is converted by MCApiUtil.getAccount and stamped with the caller's tenantId, so every
     * Account carries the tenant passed in.
     */
    @Override
    public List<Account> getAllAccounts(String tenantId) {
    	PermissionManager.check();
        List<Account> returnList = null;
        Map<String, Object> map = new HashMap<>(2);
        String clusterName = ClusterUtil.getClusterNameForUsingDataCenter();
        map.put("tenantId", tenantId);
        map.put("clusterName", clusterName);
        Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_ALLDATACENTER, true, null, map);
        if (obj != null) {
            List<Map<String, Object>> centerList = (List<Map<String, Object>>)obj;
            if (centerList != null) {
                returnList = new ArrayList<>(2);
                for (Map<String, Object> centerMap : centerList) {
                    Account center = MCApiUtil.getAccount(centerMap);
                    center.setTenantId(tenantId);
                    returnList.add(center);
                }
            }
        }
        return returnList;
    }

    /**
     * A null or empty accountId returns null without any remote call. Only the data-center id is
     * sent; tenantId is not part of the request and is only copied onto the resulting Account.
     */
    @Override
    public Account getSingleAccount(String accountId, String tenantId) {
    	PermissionManager.check();
        Account account = null;
        if(StringUtils.isNotEmpty(accountId)){
            Map<String, Object> map = new HashMap<>(2);
            map.put("dataCenterId", accountId);
            Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_SINGLE_DATACENTER, true, null, map);
            if (obj != null) {
                Map<String, Object> accountMap = (Map<String, Object>)obj;
                account = MCApiUtil.getAccount(accountMap);
                account.setTenantId(tenantId);
            }
        }
        return account;
    }
    
	/**
	 * Fetches trip user records for the current cluster filtered by outsystemflag. Account id,
	 * tenant id and user go through String.valueOf, so an absent key is stored as "null".
	 */
	@Override
	public List<TripInfo> getTripInfo(String outsystemflag) {
		PermissionManager.check();
		List<TripInfo> list = new ArrayList<>(2);
        Map<String, Object> map = new HashMap<>(2);
        String clusterName = ClusterUtil.getClusterNameForUsingDataCenter();
        map.put("clusterName", clusterName);
        map.put("outSystemFlag", outsystemflag);
        Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_TRIP_INFO, true, null, map);
        List<Map<String, Object>> lstTenant = (List<Map<String, Object>>)obj;
        for(Map<String, Object> t : lstTenant){
        	TripInfo info = new TripInfo();
        	info.setAccountId(String.valueOf(t.get(MCKey.KEY_TRIP_INFO_ACCOUNT_ID)));
        	info.setTenantId(String.valueOf(t.get(MCKey.KEY_TRIP_INFO_TENANT_ID)));
        	info.setUser(String.valueOf(t.get(MCKey.KEY_TRIP_INFO_USER)));
        	list.add(info);
        }
        return list;
	}

	/**
	 * Both tenantId and keys must be non-empty. A String response is treated as no data and yields
	 * null; any other response is cast to a map and converted by MCApiUtil.getWebClientFiles.
	 */
	@Override
	  public WebClientFiles getWebClientFiles(String tenantId, String keys) throws Exception {
    	PermissionManager.check();
    	if(StringUtils.isEmpty(tenantId)) {
    		throw new Exception(DBResources.getString("参数错误,检测到tenantId为空", "LoginMCServiceApiImpl_0", "bos-dbengine",new Object[0]));
    	}
    	if(StringUtils.isEmpty(keys)) {
    		throw new Exception(DBResources.getString("参数错误,检测到keys为空", "LoginMCServiceApiImpl_1", "bos-dbengine",new Object[0]));
    	}
    	Map<String, Object> map = new HashMap<>(2);
    	map.put("tenantid", tenantId);
    	map.put("keys", keys);
    	Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETWEBCLIENTFILESSERVICE, true, null, map);
    	if(obj instanceof String) {
    		return null;
    	}
		Map<String, Object> centerMap = (Map<String, Object>)obj;
		return MCApiUtil.getWebClientFiles(centerMap);
	}

	/**
	 * Validates in this order: isv, tenantId, dcid and the files list, then every file's name,
	 * server path and server type; the first failing check throws and nothing is sent. The save
	 * call uses MCApiUtil.getCustTimeout instead of the default timeout used by the other
	 * requests.
	 */
	@Override
	  public void setWebClientFiles(WebClientFiles webClientFiles) throws Exception {
    	PermissionManager.check();
    	if(StringUtils.isEmpty(webClientFiles.getIsv())) {
    		throw new Exception(DBResources.getString("参数错误,检测到isv为空", "LoginMCServiceApiImpl_2", "bos-dbengine",new Object[0]));
    	}
    	if(StringUtils.isEmpty(webClientFiles.getTenantId())) {
    		throw new Exception(DBResources.getString("参数错误,检测到tenantid为空", "LoginMCServiceApiImpl_3", "bos-dbengine",new Object[0]),null);
    	}
    	if(StringUtils.isEmpty(webClientFiles.getDcid())) {
    		throw new Exception(DBResources.getString("参数错误,检测到dcid为空", "LoginMCServiceApiImpl_4", "bos-dbengine",new Object[0]),null);
    	}
    	if(webClientFiles.getFiles() ==null) {
    		throw new Exception(DBResources.getString("参数错误,检测到files为空", "LoginMCServiceApiImpl_5", "bos-dbengine",new Object[0]),null);
    	}
    	for(File file:webClientFiles.getFiles()) {
    		if(StringUtils.isEmpty(file.getName())) {
    			throw new Exception(DBResources.getString("参数错误,检测到files 中  name为空", "LoginMCServiceApiImpl_6", "bos-dbengine",new Object[0]),null);
    		}
    		if(StringUtils.isEmpty(file.getFileServerPath())) {
    			throw new Exception(DBResources.getString("参数错误,检测到files 中  serverpath为空", "LoginMCServiceApiImpl_7", "bos-dbengine",new Object[0]),null);
    		}
    		if(StringUtils.isEmpty(file.getServerType())) {
    			throw new Exception(DBResources.getString("参数错误,检测到files 中  serverType为空", "LoginMCServiceApiImpl_8", "bos-dbengine",new Object[0]),null);
    		}
    		// destPath is required only for files whose server type is exactly "FS"; a file of
    		// type "FS" with an empty destPath fails here, while any other type may leave destPath
    		// empty.
    		if(("FS".equals(file.getServerType()))&&StringUtils.isEmpty(file.getDestPath())) {
    			
    			throw new Exception(DBResources.getString("参数错误,检测到files 中  destpath为空", "LoginMCServiceApiImpl_9", "bos-dbengine",new Object[0]),null);
    		}
    	}
    	if(webClientFiles!=null) {
    		Map<String, Object> map = new HashMap<>();
        	map.put("tenantid", webClientFiles.getTenantId());
        	map.put("keys", webClientFiles.getKeys());
        	map.put("isv", webClientFiles.getIsv());
        	map.put("dcid", webClientFiles.getDcid());
        	map.put("accountId", webClientFiles.getAccountId());
        	// Files are sent as plain maps built by getFilesMap rather than as File objects.
        	map.put("files", getFilesMap(webClientFiles.getFiles()));
        	map.put("relativePath", webClientFiles.getIsRelativePath());
        	MCApiUtil.getMCAPIInfo(MC_API_WEBCLIENTFILESSAVESERVICE, true, null, map,MCApiUtil.getCustTimeout());
    	}
	}
	
	/**
	 * Converts each File into a map with the lowercase keys used in the save request, keeping list
	 * order; a null list gives an empty list. needupdate is stored as the boolean from
	 * isNeedUpdate.
	 */
	private Object getFilesMap(List<File> files) {
		List<Map<String, Object>> fileMaps = new ArrayList<>();
		if(files!=null) {
			for(File file:files) {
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
	 * Stores one value under DCID and key; all three arguments must be non-empty, so clearing a
	 * value by passing an empty string throws instead. The API response is discarded.
	 */
	@Override
	public void setMCData(String DCID, String key, String value) throws Exception {
    	PermissionManager.check();
    	if(StringUtils.isEmpty(DCID)) {
    		throw new Exception(DBResources.getString("参数错误,检测到DCID为空", "LoginMCServiceApiImpl_10", "bos-dbengine",new Object[0]));
    	}
    	if(StringUtils.isEmpty(key)) {
    		throw new Exception(DBResources.getString("参数错误,检测到key为空", "LoginMCServiceApiImpl_11", "bos-dbengine",new Object[0]));
    	}
    	if(StringUtils.isEmpty(value)) {
    		throw new Exception(DBResources.getString("参数错误,检测到value为空", "LoginMCServiceApiImpl_12", "bos-dbengine",new Object[0]));
    	}
        Map<String, Object> map = new HashMap<>(2);
        map.put("DCID", DCID);
        map.put("key", key);
        map.put("value", value);
		// The accountId sent is this fixed literal on every call, whatever DCID or key is given.
		map.put("accountId", "1534940270167623836");
        MCApiUtil.getMCAPIInfo(MC_API_SET_MC_DATA, true, null, map);
    }
	
	/**
	 * Returns the stored value as its toString form, or null when the API returns null. Argument
	 * checks sit outside the try block, so their exceptions always reach the caller.
	 */
	@Override
	public String getMCData(String DCID,String key) throws Exception {
		PermissionManager.check();
		String returnValue = null;
    	if(StringUtils.isEmpty(DCID)) {
    		throw new Exception(DBResources.getString("参数错误,检测到DCID为空", "LoginMCServiceApiImpl_10", "bos-dbengine",new Object[0]));
    	}
    	if(StringUtils.isEmpty(key)) {
    		throw new Exception(DBResources.getString("参数错误,检测到key为空", "LoginMCServiceApiImpl_11", "bos-dbengine",new Object[0]));
    	}
        Map<String, Object> map = new HashMap<>(2);
        map.put("DCID", DCID);
        map.put("key", key);
        try {
        	Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);
        	if (obj != null) {
        		returnValue = obj.toString();
        	} 
        }catch(KDException e) {
        	// A KDException with error code "626" is swallowed and the method returns null, the
        	// same result as an absent value; any other error code is rethrown, and
        	// non-KDException failures propagate untouched.
        	if(!"626".equals(e.getErrorCode().getCode())) {
        		throw e;
        	}
        }
		return returnValue;
	}

	/**
	 * Lists database instances of one data center as DBObjects holding only name and number, read
	 * through MCApiUtil.getString. A null response yields an empty list rather than null.
	 */
	@Override
	public List<DBObject> getDbInstanceList(String dataCenterId) throws Exception {
		PermissionManager.check();
    	List<DBObject> returnList = new ArrayList<>();
    	if(StringUtils.isEmpty(dataCenterId)) {
    		throw new Exception(DBResources.getString("参数错误,检测到dataCenterId为空", "LoginMCServiceApiImpl_13", "bos-dbengine",new Object[0]));
    	}
        Map<String, Object> map = new HashMap<>(2);
        map.put("dataCenterId", dataCenterId);
        try {
        	Object obj = MCApiUtil.getMCAPIInfo("/kapi/app/mc/GetDbInstanceListService", true, null, map);
        	if (obj != null) {
        		List<Map<String, Object>> dbMapList = (List<Map<String, Object>>)obj;
        		for (Map<String, Object> dbMap : dbMapList) {
        			DBObject dbObject = new DBObject();
        			dbObject.setName(MCApiUtil.getString(dbMap.get("name")));
        			dbObject.setNumber(MCApiUtil.getString(dbMap.get("number")));
        			returnList.add(dbObject);
        		}
        	} 
			return returnList;
        }catch(Exception e) {
        	logger.error(e);
			throw e;
        }
	}

	/**
	 * Returns true when the cluster is marked as first-batch deployment, else true when it is
	 * currently green, otherwise false. A null response or a KDException, which is only logged,
	 * also yields false; other exception types propagate. For example isBGDeploy "false" with
	 * isCurrentGreen "true" gives true.
	 */
	@Override
	public Boolean getGrayEnvironmentInfo() throws Exception {
		PermissionManager.check();
		try {
			String clusterName = Instance.getClusterName();
			Map<String, Object> map = new HashMap<>(2);
			map.put("clusterNumber", clusterName);
			Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETGRAYENVIRONMENTINFO, true, null, map);
			if(obj!=null) {
				Map<String, Object> objectMap = (Map<String, Object>)obj;
				//判断是否为首批灰度
				String isBGDeploy = MCApiUtil.getString(objectMap.get("isBGDeploy"));
				if(StringUtils.isNotEmpty(isBGDeploy)&&Boolean.parseBoolean(isBGDeploy)) {
					return true;
				}else {
					//判断环境当前是否为绿色环境（状态是否切换成功）
					String isCurrentGreen = MCApiUtil.getString(objectMap.get("isCurrentGreen"));
					if(StringUtils.isNotEmpty(isCurrentGreen)&&Boolean.parseBoolean(isCurrentGreen)) {
						return true;
					}else {
						return false;
					}
				}
			}
		}catch(KDException e) {
			logger.info(e.getMessage());
		}
		return false;
	}

	/**
	 * Sends the caller's map unchanged as the request parameters; a KDException is logged and
	 * rethrown, and the response is ignored.
	 */
	@Override
	public void updateGrayUserInfo(Map<String, Object> map) throws Exception {
		PermissionManager.check();
		try {
			MCApiUtil.getMCAPIInfo(MC_API_UPDATEGRAYUSERINFO, true, null, map);
		}catch(KDException e) {
			logger.info(e.getMessage());
			throw e;
		}
	}

	/**
	 * Returns the response map for the current cluster as it stands, or null when the API returns
	 * nothing; a non-map response would fail the cast.
	 */
	@Override
	public Map<String, Object> getGrayAppGroup() throws Exception {
		PermissionManager.check();
		try {
			String clusterName = Instance.getClusterName();
			Map<String, Object> map = new HashMap<>(2);
			map.put("clusterNumber", clusterName);
			Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETGRAYAPPGROUP, true, null, map);
			if(obj==null) {
				return null;
			}
			return (Map<String, Object>)obj;
		}catch(KDException e) {
			logger.info(e.getMessage());
			throw e;
		}
	}

	/**
	 * Passes userMap through as the request parameters and discards the response; a KDException is
	 * logged at info level and rethrown.
	 */
	@Override
	public void upgradeGrayStrategy(Map<String, Object> userMap) throws Exception {
		PermissionManager.check();
		try {
			MCApiUtil.getMCAPIInfo(MC_API_UPGRADEGRAYSTRATEGY, true, null, userMap);
		}catch(KDException e) {
			logger.info(e.getMessage());
			throw e; 
		}
	}
	
	/**
	 * Delegates to MCApiUtil.callMcApiService with url, contentType, header, params and timeOut. A
	 * KDException is logged and rethrown.
	 */
	@Override
	public String callMcApiService(String url, String contentType, Map<String, String> header, Map<String, Object> params,
            int timeOut) throws Exception {
		// Unlike the other methods, the path, content type, headers and timeout all come from the
		// caller rather than from a constant.
		PermissionManager.check();
		try {
			return MCApiUtil.callMcApiService(url, contentType, header, params, timeOut);
		}catch(KDException e) {
			logger.info(e.getMessage());
			throw e;
		}
	}

}
