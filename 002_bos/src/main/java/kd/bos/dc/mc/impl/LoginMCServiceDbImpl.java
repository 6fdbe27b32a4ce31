/*
 * Serves tenant, data-center and gray-release information by two routes. One route is direct JDBC
 * queries against the management database, whose driver and encoded URL come from system
 * properties. The other is HTTP calls through MCApiUtil to the management endpoint paths held in
 * the constants. Each JDBC method opens its own connection, reads the first or every matching row,
 * and turns any failure into a KDException with the configNotFound code, releasing resources in
 * finally. Each API method checks its arguments, packs them into a map keyed by the names the
 * endpoint expects, and converts the returned object. Most public methods call
 * PermissionManager.check before doing any work.
 */
package kd.bos.dc.mc.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBObject;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.mc.TripInfo;
import kd.bos.dc.mc.tenant.LptaParameter;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.security.KDCallerInfo;
import kd.bos.security.KDReflection;
import kd.bos.security.PermissionManager;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.DBResources;

public class LoginMCServiceDbImpl implements LoginMCService
{
    private Log logger = LogFactory.getLog(LoginMCServiceDbImpl.class);

    /**
     * Endpoint paths are passed as the first argument to MCApiUtil.getMCAPIInfo; the data-save
     * paths have no kapi prefix, and the database instance list path is written inline in its
     * method instead.
     */
    private static final String MC_API_GETWEBCLIENTFILESSERVICE = "/kapi/app/mc/GetWebClientFilesService";

    private static final String MC_API_WEBCLIENTFILESSAVESERVICE = "/kapi/app/mc/WebClientFilesSaveService";
    
    private static final String MC_API_GET_MC_DATA = "/datasave/get";
    
    private static final String MC_API_SET_MC_DATA = "/datasave/set";

    private static final String MC_API_GETGRAYENVIRONMENTINFO = "/kapi/app/mc/getGrayEnvironmentInfo";
    private static final String MC_API_UPDATEGRAYUSERINFO = "/kapi/app/mc/updateGrayUserInfo";
    private static final String MC_API_GETGRAYAPPGROUP = "/kapi/app/mc/getGrayAppGroup";
    private static final String MC_API_UPGRADEGRAYSTRATEGY = "/kapi/app/mc/upgradeGrayStrategy";

    

    /*
     * 获取云环境数据库的信息
     */
    private String[] getMCMainDBInfo()
    {
        // The driver class name is used as read, while the URL property is stored encoded and
        // decoded here. Callers index the returned pair as [0] for the driver and [1] for the URL.
        String driver = System.getProperty("mcdbdriver_ksql");
        String url = System.getProperty("mcdburl_ksql");
        url = Encrypters.decode(url);
        return new String[] { driver, url };
    }

    /** 安全性验证 : 客户增值插件禁止调用这个类 */
    private static void forbidCustomerCalling()
    {
        // The check is enforced only when reflection security is enabled. It walks the stack past
        // AccountUtils and this class to find the first outside caller, and throws a security
        // exception naming that caller's class and method if it is a customer class.
        if (KDReflection.isEnableSecurity()) {
            KDCallerInfo caller = KDReflection.getCallerClassUntilNot(AccountUtils.class, LoginMCServiceDbImpl.class);
            if (KDReflection.isCustomerClass(caller.getCallerClass())) {
                String msg = DBResources.getString("禁止调用LoginMCServiceDbImpl: ", "LoginMCServiceDbImpl_0", "bos-dbengine")
                        + caller.getCallerClass().getName() + "#" + KDReflection.getCallerMethodName(caller.getCallStackDepth());
                throw KDReflection.securityException(msg);
            }
        }
    }

    /**
     * 获取租户的数据库信息
     * {@inheritDoc}
     */
    public String[] getTenantDBInfo(String tenantid, String sandboxId)
    {
    	// The permission check runs before the management database is touched, so a refused caller
    	// never opens a connection.
    	PermissionManager.check();
        String[] mcDBInfo = getMCMainDBInfo();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The driver is loaded by name; a missing driver class lands in the catch below and
            // surfaces as a KDException.
            Class.forName(mcDBInfo[0]);
            conn = DriverManager.getConnection(mcDBInfo[1]);
            // Rows with an empty route key or the basedata route key both match. Only the first
            // row returned is read, so when several match, the database's row order decides which
            // is used.
            String sql = "select fdbip,fdbport,fdbinstance,fdbuser,fdbpassword,fdbtype from t_mc_datacenter "
                    + "where ftenantId=? and (froutekey in ('','basedata'))";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, tenantid);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String[] dbInfo = new String[2];
                String user = rs.getString("fdbuser");
                String password = rs.getString("fdbpassword");
                // The stored password is encoded and must be decoded before it is embedded in the
                // connection URL.
                password = Encrypters.decode(password);
                int dbtype = rs.getInt("fdbtype");
                String ip = rs.getString("fdbip");
                String port = rs.getString("fdbport");
                String instance = rs.getString("fdbinstance");
                if (dbtype == 0) {
                    dbInfo[0] = "oracle.jdbc.driver.OracleDriver";
                    dbInfo[1] = "jdbc:oracle:thin:" + user + "/" + password + "@" + ip + ":" + port + ":" + instance;
                }
                else if (dbtype == 2) {
                    dbInfo[0] = "com.mysql.cj.jdbc.Driver";
                    dbInfo[1] = "jdbc:mysql://" + ip + ":" + port + "/" + instance + "?user=" + user + "&password=" + password;
                }
                else {
                    dbInfo[0] = "org.postgresql.Driver";
                    dbInfo[1] = "jdbc:postgresql://" + ip + ":" + port + "/" + instance + "?user=" + user + "&password=" + password;
                }
                return dbInfo;
            }
        }
        catch (Exception e) {
            // Every exception in the block, including driver loading and SQL errors, is rethrown
            // as configNotFound with the tenant id appended to the message.
            logger.error("Can't connect MC", e);
            throw new KDException(e, BosErrorCode.configNotFound,
                    DBResources.getString("无法获取租户数据库连接:", "LoginMCServiceDbImpl_1", "bos-dbengine") + tenantid);
        }
        finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
        // When no row matches, an empty array is returned rather than null, so callers must check
        // the length before indexing.
        return new String[0];
    }

    @Override
    public LptaParameter getLptaParameter(Account currentCenter)
    {
    	PermissionManager.check();
        LptaParameter para = null;

        String[] mcDBInfo = getMCMainDBInfo();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Class.forName(mcDBInfo[0]);
            conn = DriverManager.getConnection(mcDBInfo[1]);
            // If the tenant has no row, para stays null and null is returned.
            String sql = "select FExpiration, FSecret, FIsLMBCSEncode from t_mc_tenants where ftenantid = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, currentCenter.getTenantId());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The constructor takes tenant id, secret, expiration and encode flag in that
                // order, which differs from the column order in the select.
                para = new LptaParameter(currentCenter.getTenantId(), rs.getString("FSecret"), rs.getString("FExpiration"),
                        rs.getString("FIsLMBCSEncode"));
            }
        }
        catch (Exception e) {
            logger.error("Can't connect MC", e);
            throw new KDException(e, BosErrorCode.configNotFound,
                    DBResources.getString("获取租户SSO信息错误。", "LoginMCServiceDbImpl_2", "bos-dbengine"));
        }
        finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return para;
    }

    /*
     * 获取指定租户下的所有数据中心信息
     */
    @Override
    public List<Account> getAllAccounts(String tenantNo)
    {
    	PermissionManager.check();
        List<Account> returnList = new ArrayList<Account>();
        String[] mcDBInfo = getMCMainDBInfo();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The connection is obtained through MCDBUtil rather than loading the driver directly
            // as the two methods above do.
            conn = MCDBUtil.getConnection(mcDBInfo[0], mcDBInfo[1]);
            // Data centers are joined to their tenant and filtered by the tenant's number, not its
            // id. The account name comes from the tenant's fname, while the number is the data
            // center's own.
            String sql = "select t.fid, te.fname ,t.FNumber,t.FDefault,t.FDbIP,t.FDbPassword,t.FDbPort,t.FDbType,t.FDbUser from "
                    + "t_mc_datacenter t,t_mc_tenants te "
                    + "where t.FTenantID=te.Fid and te.FNumber=?  ";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, tenantNo);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Account center = new Account();
                center.setAccountId(rs.getString("fid"));
                center.setAccountName(rs.getString("fname"));
                center.setAccountNumber(rs.getString("FNumber"));
                // Only an FDefault value of "1" marks the account as default; any other value,
                // including null, gives false because the comparison is made on the constant.
                if ("1".equalsIgnoreCase(rs.getString("FDefault"))) {
                    center.setDefault(true);
                }
                else {
                    center.setDefault(false);
                }
                returnList.add(center);
            }
        }
        catch (Exception e) {
            logger.error("Can't connect MC", e);
            throw new KDException(e, BosErrorCode.configNotFound,
                    DBResources.getString("获取数据中心信息错误。", "LoginMCServiceDbImpl_3", "bos-dbengine"));
        }
        finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
        // If the tenant number matches nothing, the result is an empty list, never null.
        return returnList;
    }

    @Override
    public Account getSingleAccount(String accountId, String tenantId)
    {
        PermissionManager.check();
        Account account = null;
        String[] mcDBInfo = getMCMainDBInfo();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = MCDBUtil.getConnection(mcDBInfo[0], mcDBInfo[1]);
            String sql = "select t.fid, te.fname ,t.FNumber,t.FDefault,t.FDbIP,t.FDbPassword,t.FDbPort,t.FDbType,t.FDbUser from "
                    + "t_mc_datacenter t,t_mc_tenants te "
                    + "where t.FTenantID=te.Fid and t.FID=? ";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, accountId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                account = new Account();
                account.setAccountId(rs.getString("fid"));
                account.setAccountName(rs.getString("fname"));
                account.setAccountNumber(rs.getString("FNumber"));
                if ("1".equalsIgnoreCase(rs.getString("FDefault"))) {
                    account.setDefault(true);
                }
                else {
                    account.setDefault(false);
                }
                
                account.setTenantId(tenantId);
            }
        }
        catch (Exception e) {
            logger.error("Can't connect MC", e);
            throw new KDException(e, BosErrorCode.configNotFound,
                    DBResources.getString("获取数据中心信息错误。", "LoginMCServiceDbImpl_3", "bos-dbengine"));
        }
        finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
        // Returns null when no data center has the given id.
        return account;
    }

    @Override
    public List<TenantInfo> getWholeTenantsByCurrentEnv()
    {

        return null;
    }

    @Override
    public List<TripInfo> getTripInfo(String outsystemflag)
    {

        return null;
    }

    /**
     * 获取需要下载的文件列表
     *
     * @param keys:租户所有分库的文件
     */
    @Override
    public WebClientFiles getWebClientFiles(String tenantId, String keys) throws Exception
    {
    	PermissionManager.check();
        // Both arguments are required; an empty one raises a plain Exception before any remote
        // call.
        if (StringUtils.isEmpty(tenantId)) {
            throw new Exception(DBResources.getString("参数错误,检测到tenantId为空", "LoginMCServiceDbImpl_4", "bos-dbengine"));
        }
        if (StringUtils.isEmpty(keys)) {
            throw new Exception(DBResources.getString("参数错误,检测到keys为空", "LoginMCServiceDbImpl_5", "bos-dbengine"));
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("tenantid", tenantId);
        map.put("keys", keys);
        Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETWEBCLIENTFILESSERVICE, true, null, map);
        // A String response is treated as no result and yields null; any other response is assumed
        // to be a map and handed to MCApiUtil for conversion.
        if (obj instanceof String) {
            return null;
        }
        Map<String, Object> centerMap = (Map<String, Object>) obj;
        return MCApiUtil.getWebClientFiles(centerMap);
    }

    /**
     * 设置需要下载的文件
     *
     * @param webClientFiles:{dcid:xxx,accountId:xxx,keys:xxx,isv:xxx,files:[],tenantId:xxx}
     */
    @Override
    public void setWebClientFiles(WebClientFiles webClientFiles) throws Exception
    {
    	PermissionManager.check();
        // A null argument makes the call a no-op with no error.
        if (null != webClientFiles) {
            Map<String, Object> map = new HashMap<>();
            map.put("tenantid", webClientFiles.getTenantId());
            map.put("keys", webClientFiles.getKeys());
            map.put("isv", webClientFiles.getIsv());
            map.put("dcid", webClientFiles.getDcid());
            map.put("accountId", webClientFiles.getAccountId());
            // The file objects are flattened into plain maps so the request body holds only simple
            // values.
            map.put("files", this.getFilesMap(webClientFiles.getFiles()));
            map.put("relativePath", webClientFiles.getIsRelativePath());
            // This is the only call here that passes MCApiUtil's custom timeout; the others use
            // the default overload.
            MCApiUtil.getMCAPIInfo(MC_API_WEBCLIENTFILESSAVESERVICE, true, null, map, MCApiUtil.getCustTimeout());
        }
    }

    @SuppressWarnings("unchecked")
    private Object getFilesMap(List<File> files)
    {
        // A null file list yields an empty list, so the files key is always present in the
        // request.
        List<Map<String, Object>> fileMaps = new ArrayList<>();
        if (null != files) {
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

    @SuppressWarnings({ "unchecked" })
    @Override
    public void setMCData(String DCID, String key, String value) throws Exception
    {
    	PermissionManager.check();
        if (StringUtils.isEmpty(DCID)) {
            throw new Exception(DBResources.getString("参数错误,检测到DCID为空", "LoginMCServiceDbImpl_6", "bos-dbengine"));
        }
        if (StringUtils.isEmpty(key)) {
            throw new Exception(DBResources.getString("参数错误,检测到key为空", "LoginMCServiceDbImpl_7", "bos-dbengine"));
        }
        // An empty value is rejected too, so this method cannot store an empty string.
        if (StringUtils.isEmpty(value)) {
            throw new Exception(DBResources.getString("参数错误,检测到value为空", "LoginMCServiceDbImpl_8", "bos-dbengine"));
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("DCID", DCID);
        map.put("key", key);
        map.put("value", value);
        // The endpoint's response is discarded; only an exception signals failure.
        MCApiUtil.getMCAPIInfo(MC_API_SET_MC_DATA, true, null, map);
    }
    
    @SuppressWarnings({ "unchecked" })
    @Override
    public String getMCData(String DCID, String key) throws Exception
    {
    	PermissionManager.check();
    	String returnValue = null;
        if (StringUtils.isEmpty(DCID)) {
            throw new Exception(DBResources.getString("参数错误,检测到DCID为空", "LoginMCServiceDbImpl_6", "bos-dbengine"));
        }
        if (StringUtils.isEmpty(key)) {
            throw new Exception(DBResources.getString("参数错误,检测到key为空", "LoginMCServiceDbImpl_7", "bos-dbengine"));
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("DCID", DCID);
        map.put("key", key);
        // A KDException whose error code is 626 is swallowed and the method returns null, while
        // any other KDException is rethrown. Other exception types propagate untouched. A non-null
        // response is converted with toString.
        try {
        	Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);
            if(obj != null) {
            	returnValue = obj.toString();
            }
		} catch (KDException e) {
			if(!"626".equals(e.getErrorCode().getCode())) {
				throw e;
			}
		}
        return returnValue;
    }

	@Override
	public List<DBObject> getDbInstanceList(String dataCenterId) throws Exception {
		PermissionManager.check();
		List<DBObject> returnList = new ArrayList<>();
		if (StringUtils.isEmpty(dataCenterId)) {
            throw new Exception(DBResources.getString("参数错误,检测到dataCenterId为空", "LoginMCServiceDbImpl_9", "bos-dbengine"));
        }
		Map<String, Object> map = new HashMap<>(2);
        map.put("dataCenterId", dataCenterId);
        try {
        	// The response is assumed to be a list of maps. Each entry becomes a DBObject with its
        	// name and number read through MCApiUtil.getString, and a null response yields an
        	// empty list.
        	Object obj = MCApiUtil.getMCAPIInfo("/kapi/app/mc/GetDbInstanceListService", true, null, map);
        	if(obj != null) {
        		List<Map<String, Object>> dbMapList = (List<Map<String, Object>>)obj;
        		for(Map<String, Object> dbMap:dbMapList) {
        			DBObject dbObject = new DBObject();
        			dbObject.setName(MCApiUtil.getString(dbMap.get("name")));
        			dbObject.setNumber(MCApiUtil.getString(dbMap.get("number")));
        			returnList.add(dbObject);
        		}
        	}
		} catch (Exception e) {
			// The error is logged and then rethrown unchanged, so callers still see the original
			// exception.
			logger.error(e);
			throw e;
		}
        return returnList;
	}
	
	@Override
	public Boolean getGrayEnvironmentInfo() throws Exception {
		try {
            // The current cluster's name identifies which environment the management service
            // should report on.
            String clusterName = Instance.getClusterName();
			Map<String, Object> map = new HashMap<>(2);
	        map.put("clusterNumber", clusterName);
	        Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETGRAYENVIRONMENTINFO, true, null, map);
	        if(obj != null) {
        		@SuppressWarnings("unchecked")
				Map<String, Object> objectMap = (Map<String, Object>)obj;
                String isBGDeploy = MCApiUtil.getString(objectMap.get("isBGDeploy"));
		        // Either flag parsing as true returns true. For example, isBGDeploy "false" with
		        // isCurrentGreen "true" gives true, and two empty or false values give false.
		        if(StringUtils.isNotEmpty(isBGDeploy) && Boolean.parseBoolean(isBGDeploy)) {
		            return true;
		        }
		        String isCurrentGreen = MCApiUtil.getString(objectMap.get("isCurrentGreen"));
		        if(StringUtils.isNotEmpty(isCurrentGreen) && Boolean.parseBoolean(isCurrentGreen)) {
		            return true;
		        }
		        return false;
	        }
		}
		catch (KDException e)
		{
			// A KDException is logged at info level and not rethrown, so the method falls through
			// to false; other exception types still propagate.
			logger.info(e.getMessage());
		}
        return false;
	}
	
	@Override
	public void updateGrayUserInfo(Map<String, Object> map) throws Exception {
		PermissionManager.check();
		 try
		 {
			 // The caller's map is sent as the request body unchanged; a KDException is logged at
			 // info level and rethrown.
			 MCApiUtil.getMCAPIInfo(MC_API_UPDATEGRAYUSERINFO, true, null, map);
		 }
		 catch (KDException e)
		 {
			 logger.info(e.getMessage());
			 throw e;
		 }
		
	}
	@Override
	public Map<String, Object> getGrayAppGroup() throws Exception {
		PermissionManager.check();
		 try
		 {
			 String clusterName = Instance.getClusterName();
			 Map<String, Object> map = new HashMap<>(2);
			 map.put("clusterNumber", clusterName);
			 // A null response returns null; otherwise the response is cast to a map without
			 // checking its type.
			 Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETGRAYAPPGROUP, true, null, map);
			 if(obj == null) {
				 return null;
			 }
			 @SuppressWarnings("unchecked")
		     Map<String, Object> objectMap = (Map<String, Object>)obj;
			 return objectMap;
		 }
		 catch (KDException e)
		 {
			 logger.info(e.getMessage());
			 throw e;
		 }		
	}

	@Override
	public void upgradeGrayStrategy(Map<String, Object> userMap) throws Exception {
		PermissionManager.check();
		 try
		 {
			 // The user map is forwarded as is; a KDException is logged and rethrown to the
			 // caller.
			 MCApiUtil.getMCAPIInfo(MC_API_UPGRADEGRAYSTRATEGY, true, null, userMap);
		 }
		 catch (KDException e)
		 {
			 logger.info(e.getMessage());
			 throw e;
		 }		
		
	}

	@Override
	public String callMcApiService(String url,String contentType,Map<String,String> header,Map<String,Object> params,int timeOut) throws Exception {
		PermissionManager.check();
		 try
		 {
			// The caller supplies the full URL, content type, headers, parameters and timeout, and
			// MCApiUtil's string result is returned directly.
			return MCApiUtil.callMcApiService(url, contentType, header, params, timeOut);
		 }
		 catch (KDException e)
		 {
			 logger.info(e.getMessage());
			 throw e;
		 }
	}
}
