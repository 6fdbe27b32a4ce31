package kd.bos.dc.mc;

import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBObject;
import kd.bos.dc.mc.impl.LoginMCServiceApiImpl;
import kd.bos.dc.mc.impl.LoginMCServiceDbImpl;
import kd.bos.dc.mc.impl.LoginMCServiceZKImpl;
import kd.bos.dc.mc.tenant.LptaParameter;
import kd.bos.logging.LogFactory;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.tenant.TenantInfo;

/**
 * 登录服务接口，用于获取账号、获取租户等信息
 */
public interface LoginMCService {

	/**
	 * The implementation is chosen from the system property mc.type, compared case-insensitively;
	 * an unset or unrecognised value gives the Db implementation.
	 */
	static LoginMCService create() {
        final String typeString = System.getProperty("mc.type");
        if ("API".equalsIgnoreCase(typeString)) {
            return new LoginMCServiceApiImpl();
        } else if ("ZK".equalsIgnoreCase(typeString)) {
            return new LoginMCServiceZKImpl();
        } else if ("CUSTOM".equalsIgnoreCase(typeString)) {
            // The CUSTOM class needs a no-arg constructor. If it cannot be found, accessed or
            // instantiated, the problem is logged and the Db implementation is returned.
            final String className = System.getProperty("loginmcservice.customimpl.classname", "kd.bos.dc.mc.impl.LoginMCServiceZKImpl");
            try {
                final Class<?> implementClazz = Class.forName(className);
                return (LoginMCService) implementClazz.newInstance();
            } catch (final IllegalAccessException | ClassNotFoundException | InstantiationException e) {
                LogFactory.getLog(LoginMCService.class).error("Create the custom LoginMCService " + className + " fail, the Db implementation is used.", e);
                return new LoginMCServiceDbImpl();
            }
        } else {
            return new LoginMCServiceDbImpl();
        }
    }
	
	/**
	 * Joins the parts with MCKey.KEY_TENANT_SANDBOX_DELIMITER ("::::"). For example, "t1" and
	 * "s2" give "t1::::s2", and a null part becomes the text "null".
	 */
	static String getCacheCombKey(String tenantNo, String sandboxNo) {
        return tenantNo + MCKey.KEY_TENANT_SANDBOX_DELIMITER + sandboxNo;
    }
	
	LptaParameter getLptaParameter(Account account);
	
	/**根据租户号，拿到该环境下的所有账号信息
	 * @param tenantnumber
	 */
	List<Account> getAllAccounts(String tenantnumber);

	/**根据账号ID、租户ID，查询单个账号ALLINFO信息，
	 * @param accountId
	 * @param tenantId
	 * @return Account 账号实体类
	 */
	Account getSingleAccount(String accountId, String tenantId);

	
	/**根据当前MC连接信息或者dc连接信息选取对应环境下的所有租户信息
	 * @return List<TenantInfo>
	 */
	List<TenantInfo> getWholeTenantsByCurrentEnv();

	/**根据条件配置项，获取指定参数
	 * @param filter 形如tenantid=123321,accountid=999999
	 */
	List<TripInfo> getTripInfo(String filter);

	/**根据租户编号和租户下指定账号名获取账号的前端配置文件内容
	 * @param tenNo
	 * @param accountName
	 */
	WebClientFiles getWebClientFiles(String tenNo, String accountName) throws Exception;

	/**根据租户编号和指定账号名更新账号下的配置文件
	 * @param webClientFiles
	 */
	void setWebClientFiles(WebClientFiles webClientFiles) throws Exception;
	
	/**根据对应环境的相关表进行metadata的key-value数据对更新
	 * @param DCID
	 * @param key
	 * @param value
	 */
	void setMCData(String DCID, String key, String value) throws Exception;
	
	/**跟据对应环境的相关表进行metadata的key-value数据对查询
	 * @param DCID
	 * @param key
	 */
	String getMCData(String DCID, String key) throws Exception;
	
	/**拿到当前环境对应的数据库实例列表
	 * @param dataCenterId
	 * @return List<DBObject>
	 */
	List<DBObject> getDbInstanceList(String dataCenterId) throws Exception;
	
	Boolean getGrayEnvironmentInfo() throws Exception;

	void updateGrayUserInfo(Map<String, Object> params) throws Exception;
	
	//获取灰度应用组
	Map<String, Object> getGrayAppGroup() throws Exception;

	void upgradeGrayStrategy(Map<String, Object> params) throws Exception;
	
	/**
	 * Implementations that do not override this return null, so callers must handle a null
	 * response.
	 */
	default String callMcApiService(String url, String contentType, Map<String, String> header, Map<String, Object> params, int timeOut) throws Exception {
	    return null;
	}
}
