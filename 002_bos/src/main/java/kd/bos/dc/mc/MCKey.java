/*
 * Gathers string constants that name the keys for tenant, sandbox, data-center, database
 * connection, SSO and trip-info values. It also holds the delimiter that
 * LoginMCService.getCacheCombKey puts between tenant and sandbox numbers to build one cache key.
 * The class is final and holds only static constants. Several constants in different groups share
 * the same string, so they are interchangeable wherever keys are compared by value.
 */
package kd.bos.dc.mc;

public final class MCKey {
    /**
     * The separator that LoginMCService.getCacheCombKey puts between tenant and sandbox.
     */
    public static final String KEY_TENANT_SANDBOX_DELIMITER = "::::";

    /**
     * Same value as KEY_TRIP_INFO_TENANT_ID, so either constant matches the same "tenantid" entry.
     */
    public static final String KEY_TENANT_ID = "tenantid";
    public static final String KEY_TENANT_NAME = "tenantname";
    public static final String KEY_TENANT_NUMBER = "tenantnumber";
    public static final String KEY_TENANT_INSTANCENUMBER = "instancenumber";
    public static final String KEY_TENANT_JOINIMPROVEMENT = "joinimprovement";
    /**
     * Same text as KEY_TENANT_DATACENTER_USER_SOURCE_TYPE, so the tenant group and the data-center
     * group use one key name for user source type.
     */
    public static final String KEY_TENANT_USERSOURCETYPE = "usersourcetype";
    public static final String KEY_TENANT_DEVELOPERNO = "developerno";
    public static final String KEY_TENANT_SANDBOX = "sandbox";
    public static final String KEY_TENANT_SANDBOX_INFO = "sandboxinfo";

    public static final String KEY_TENANT_SANDBOX_ID = "sandboxid";
    public static final String KEY_TENANT_SANDBOX_NUMBER = "sandboxnumber";
    /**
     * The value is "sandname", so a key built from the word sandbox plus name, rather than taken
     * from this constant, would not match it.
     */
    public static final String KEY_TENANT_SANDBOX_NAME = "sandname";
    /**
     * eid, yzjorgno, keyfile and isdefault repeat the KEY_TENANT_DATACENTER_* constants below with
     * identical strings, so the sandbox and data-center constants match the same entries.
     */
    public static final String KEY_TENANT_SANDBOX_EID = "eid";
    public static final String KEY_TENANT_SANDBOX_YZJORGNO = "yzjorgno";
    public static final String KEY_TENANT_SANDBOX_KEYFILE = "keyfile";
    public static final String KEY_TENANT_SANDBOX_ISDEFAULT = "isdefault";

    public static final String KEY_TENANT_CREATE_TIME = "createtime";//租户创建时间

    public static final String KEY_DOC_DOMAIN = "dcDomain";

    // sandbox dbkey 内容
    public static final String KEY_SANDBOX_DBKEY_DBTYPE = "dbtype";
    public static final String KEY_SANDBOX_DBKEY_DBIP = "dbip";
    public static final String KEY_SANDBOX_DBKEY_DBPORT = "dbport";
    public static final String KEY_SANDBOX_DBKEY_DBUSER = "dbuser";
    public static final String KEY_SANDBOX_DBKEY_DBPASSWORD = "dbpassword";
    public static final String KEY_SANDBOX_DBKEY_INSTANCELIST = "instancelist";

    // 隔离环境rds时，dbkey独有的内容
    public static final String KEY_SANDBOX_DBKEY_ISTNT_ROUTEKEY = "routekey";
    public static final String KEY_SANDBOX_DBKEY_ISTNT_READONLY = "readonly";
    public static final String KEY_SANDBOX_DBKEY_ISTNT_DBINSATNCE = "dbinsatnce";
    public static final String KEY_SANDBOX_DBKEY_ISTNT_SCHEMA = "dbschema";

    // sso独有的内容
    public static final String KEY_TENANT_SSO_ISLMBCSENCODE = "islmbcsencode";
    public static final String KEY_TENANT_SSO_EXPIRATION = "expiration";
    public static final String KEY_TENANT_SSO_SECRET = "secret";
    public static final String KEY_TENANT_SSO_IS_PROD = "isProd";

    // tripInfo独有的内容
    public static final String KEY_TRIP_INFO_ACCOUNT_ID = "accountid";
    /**
     * These strings and KEY_TRIP_INFO_ACCOUNT_ID match the field names in the
     * LoginMCService.getTripInfo filter example, tenantid=123321,accountid=999999.
     */
    public static final String KEY_TRIP_INFO_TENANT_ID = "tenantid";
    public static final String KEY_TRIP_INFO_USER = "user";

    // 云之家c3
    public static final String KEY_TENANT_DATACENTER_ID = "datacenterid";
    public static final String KEY_TENANT_DATACENTER_NUMBER = "datacenternumber";
    public static final String KEY_TENANT_DATACENTER_NAME = "datacentername";
    public static final String KEY_TENANT_DATACENTER_EID = "eid";
    public static final String KEY_TENANT_DATACENTER_YZJORGNO = "yzjorgno";
    public static final String KEY_TENANT_DATACENTER_KEYFILE = "keyfile";
    public static final String KEY_TENANT_DATACENTER_ISDEFAULT = "isdefault";
    /**
     * The string "version" is also the value of KEY_TENANT_CREATE_VERSION_PRODUCT_VERSION, so both
     * constants name the same key.
     */
    public static final String KEY_TENANT_DATACENTER_VERSION = "version";
    public static final String KEY_TENANT_DATACENTER_YZJURL = "yzjurl";
    public static final String KEY_TENANT_DATACENTER_YZJWEB = "yzjweb";
    public static final String KEY_TENANT_DATACENTER_LOGIN_TYPE = "logintype";
    public static final String KEY_TENANT_DATACENTER_SSOPLUGIN = "ssoplugin";
    public static final String KEY_TENANT_DATACENTER_USER_SOURCE_TYPE = "usersourcetype";
    public static final String KEY_TENANT_DATACENTER_PRODUCT_VERSION = "productversion";
    public static final String KEY_TENANT_DATACENTER_DB_READ_ONLY = "dbreadonly";

    public static final String KEY_TENANT_ISDTSENABLE = "isdtsenable";
    /**
     * The dbtype through dbpassword values here repeat the KEY_SANDBOX_DBKEY_* strings. Only
     * dburl, isCluster, loadfactor and defaultproperties appear in the data-center group alone, so
     * sandbox and data-center connection entries share their basic key names.
     */
    public static final String KEY_DATACENTER_DBKEY_DBTYPE = "dbtype";
    public static final String KEY_DATACENTER_DBKEY_DBIP = "dbip";
    public static final String KEY_DATACENTER_DBKEY_DBPORT = "dbport";
    public static final String KEY_DATACENTER_DBKEY_DBUSER = "dbuser";
    public static final String KEY_DATACENTER_DBKEY_DBPASSWORD = "dbpassword";
    public static final String KEY_DATACENTER_DBKEY_DBURL = "dburl";
    public static final String KEY_DATACENTER_DBKEY_IS_CLUSTER = "isCluster";
    public static final String KEY_DATACENTER_DBKEY_LOADFACTOR = "loadfactor";
    public static final String KEY_DATACENTER_DBKEY_DEFAUT_PROPERTIES = "defaultproperties";

    /**保存用户登录量统计数的 缓存key
     * */
    public static final String LOGIN_TIMES_KEY = "login_cache_times";

    /**是否是全新的环境的KEY*/
    public static final String KEY_TENANT_CREATE_VERSION = "firstversion";
    /**产品编号的KEY*/
    public static final String KEY_TENANT_CREATE_VERSION_PRODUCT_NUMBER = "productnumber";
    /*版本号的KEY*/
    public static final String KEY_TENANT_CREATE_VERSION_PRODUCT_VERSION = "version";

}
