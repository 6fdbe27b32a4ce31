/*
 * Builds MC request URLs, sends calls through MCHttpClient and turns the replies into model
 * objects. getMCAPIInfo joins mc.server.url and the path in getUrl, encodes the parameters as JSON
 * for POST or through toForm for GET, and hands the reply text to toData, which unwraps it or
 * throws. callMcApiService takes the same route to MCHttpClient but gives back the raw text.
 * getAccount, getDBInstance and getWebClientFiles map the maps of replies that are already parsed,
 * field by field, using getString so that absent keys stay null. No state is kept between calls,
 * and each call reads the settings it needs when it runs.
 */
package kd.bos.dc.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.mc.MCKey;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.MCHttpClient;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;

/**
 * Calls of the management centre's (MC) HTTP API and the mapping of its replies.
 * <p>
 * The MC is at the base URL mc.server.url (for example http://127.0.0.1:8080/mc); a path is
 * appended to it. A call sends its parameters as a JSON object (POST) or as query parameters (GET)
 * and waits mc.api.timeout milliseconds (default 30000) for the reply. The reply is a JSON object
 * {"success":true,"data":...}, whose data is returned, or {"success":false,"errorCode":"...",
 * "message":"..."}, which is thrown as a KDException with that error code; any other JSON is
 * returned as it is.
 */
public class MCApiUtil {

    /**
     * The default content type of callMcApiService, and the type of every POST from getMCAPIInfo,
     * whose JSON body it matches.
     */
    private static final String JSON_CONTENT_TYPE = "application/json;charset=UTF-8";

    private MCApiUtil() {
    }

    public static Object getMCAPIInfo(String path, boolean isPost, Map<String, String> header, Map<String, Object> params) {
        return getMCAPIInfo(path, isPost, header, params, ConfigurationUtil.getInteger("mc.api.timeout", 30000));
    }

    /**
     * Fails with a KDException of loginMCServerFailed when mc.server.url is unset or sending
     * fails. Through toData it also fails when the reply is not JSON or reports failure. A blank
     * reply gives null.
     */
    public static Object getMCAPIInfo(String path, boolean isPost, Map<String, String> header, Map<String, Object> params, int timeout) {
        String reply;
        try {
            if (isPost) {
                // For POST the whole params map becomes the JSON body and nothing is added to the
                // URL.
                reply = MCHttpClient.post(getUrl(path), JSON_CONTENT_TYPE, header, JSONUtils.toString(params), timeout);
            } else {
                // toForm's UnsupportedEncodingException is an IOException, so the catch below
                // covers it too. Null or empty params give an empty query, and then no '?' is
                // added; {a=1, b=x y} gives path?a=1&b=x+y.
                String query = toForm(params);
                reply = MCHttpClient.get(getUrl(path) + (query.isEmpty() ? "" : "?" + query), header, timeout);
            }
        } catch (IOException e) {
            // Wraps any transport failure with the trimmed path in the message and keeps the
            // cause.
            throw new KDException(e, LoginErrorCode.loginMCServerFailed, "MC call " + path.trim() + " failed: " + e.getMessage());
        }
        return toData(path, reply);
    }

    /**
     * The time-out in milliseconds of the calls that save files: mc.api.custtimeout, default 60000.
     */
    public static int getCustTimeout() {
        return ConfigurationUtil.getInteger("mc.api.custtimeout", 60000);
    }

    public static String getString(Object o) {
        // Null stays null rather than becoming the text "null", so callers can test for absence;
        // Boolean true gives "true" and 5 gives "5".
        return o == null ? null : String.valueOf(o);
    }

    /**
     * Calls url (an absolute URL, or a path under mc.server.url) with POST and returns the reply as
     * it is. The parameters go as a JSON object unless contentType is not a JSON one, then as a form.
     */
    public static String callMcApiService(String url, String contentType, Map<String, String> header, Map<String, Object> params) throws Exception {
        return callMcApiService(url, contentType, header, params, ConfigurationUtil.getInteger("mc.api.timeout", 30000));
    }

    public static String callMcApiService(String url, String contentType, Map<String, String> header, Map<String, Object> params, int timeOut)
            throws Exception {
        // A null content type falls back to JSON.
        String type = contentType == null ? JSON_CONTENT_TYPE : contentType;
        // The body is chosen by a case-insensitive search for "json" in the type: application/json
        // sends JSONUtils text, and application/x-www-form-urlencoded sends toForm's a=1&b=2 text.
        String body = type.toLowerCase().contains("json") ? JSONUtils.toString(params) : toForm(params);
        String target = url.trim().startsWith("http://") || url.trim().startsWith("https://") ? url.trim() : getUrl(url);
        // Unlike getMCAPIInfo, errors are not wrapped here and the reply is not checked for
        // success.
        return MCHttpClient.post(target, type, header, body, timeOut);
    }

    /**
     * The account of a data-center map of the MC, with its database instances (instancelist).
     */
    @SuppressWarnings("unchecked")
    public static Account getAccount(Map<String, Object> map) {
        Account account = new Account();
        account.setAccountId(getString(map.get(MCKey.KEY_TENANT_DATACENTER_ID)));
        account.setAccountName(getString(map.get(MCKey.KEY_TENANT_DATACENTER_NAME)));
        account.setAccountNumber(getString(map.get(MCKey.KEY_TENANT_DATACENTER_NUMBER)));
        account.setTenantId(getString(map.get(MCKey.KEY_TENANT_ID)));
        account.setDefault(getString(map.get(MCKey.KEY_TENANT_DATACENTER_ISDEFAULT)));
        account.setVersion(getString(map.get(MCKey.KEY_TENANT_DATACENTER_VERSION)));
        account.setEid(getString(map.get(MCKey.KEY_TENANT_DATACENTER_EID)));
        account.setYzjUrl(getString(map.get(MCKey.KEY_TENANT_DATACENTER_YZJURL)));
        account.setYzjWeb(getString(map.get(MCKey.KEY_TENANT_DATACENTER_YZJWEB)));
        account.setYzjOrgNo(getString(map.get(MCKey.KEY_TENANT_DATACENTER_YZJORGNO)));
        account.setSsoPlugin(getString(map.get(MCKey.KEY_TENANT_DATACENTER_SSOPLUGIN)));
        account.setUserSourceType(getString(map.get(MCKey.KEY_TENANT_DATACENTER_USER_SOURCE_TYPE)));
        account.setKeyFile(getString(map.get(MCKey.KEY_TENANT_DATACENTER_KEYFILE)));
        // productVersion is set only when it is present, so the Account's own value is kept when
        // the key is missing.
        String productVersion = getString(map.get(MCKey.KEY_TENANT_DATACENTER_PRODUCT_VERSION));
        if (productVersion != null) {
            account.setProductVersion(productVersion);
        }
        // Boolean.parseBoolean accepts only "true", ignoring case; null, "1" or "yes" give false,
        // as in the next line.
        account.setSplittingRead(Boolean.parseBoolean(getString(map.get(MCKey.KEY_TENANT_DATACENTER_DB_READ_ONLY))));
        account.setDtsEnable(Boolean.parseBoolean(getString(map.get(MCKey.KEY_TENANT_ISDTSENABLE))));
        account.setDocDomain(getString(map.get(MCKey.KEY_DOC_DOMAIN)));

        // Only a List value is mapped, and each element must be a map or the cast throws
        // ClassCastException. Without a list, setDBInstanceList is not called.
        Object instances = map.get(MCKey.KEY_SANDBOX_DBKEY_INSTANCELIST);
        if (instances instanceof List) {
            List<DBInstance> list = new ArrayList<>();
            for (Object instance : (List<Object>) instances) {
                list.add(getDBInstance((Map<String, Object>) instance));
            }
            account.setDBInstanceList(list);
        }
        return account;
    }

    /**
     * A database instance of an instancelist entry. readonly is 1 or true for a read-only database
     * and is kept as "1" or "0"; a read-only database without loadfactor takes a load factor of 1,
     * a read-write one 0 (it takes no reads while read-only ones exist).
     */
    @SuppressWarnings("unchecked")
    private static DBInstance getDBInstance(Map<String, Object> map) {
        DBInstance instance = new DBInstance();
        String routeKey = getString(map.get(MCKey.KEY_SANDBOX_DBKEY_ISTNT_ROUTEKEY));
        // A missing route key becomes the empty string, not null.
        instance.setRouteKey(routeKey == null ? "" : routeKey);
        String readOnlyText = getString(map.get(MCKey.KEY_SANDBOX_DBKEY_ISTNT_READONLY));
        // "1", "true" or "TRUE" count as read-only; "0", null or "yes" do not.
        boolean readOnly = "1".equals(readOnlyText) || Boolean.parseBoolean(readOnlyText);
        instance.setReadOnly(readOnly ? "1" : "0");
        instance.setDBInsatnce(getString(map.get(MCKey.KEY_SANDBOX_DBKEY_ISTNT_DBINSATNCE)));
        instance.setDbSchema(getString(map.get(MCKey.KEY_SANDBOX_DBKEY_ISTNT_SCHEMA)));
        instance.setDbtype(getString(map.get(MCKey.KEY_DATACENTER_DBKEY_DBTYPE)));
        instance.setDbip(getString(map.get(MCKey.KEY_DATACENTER_DBKEY_DBIP)));
        instance.setDbport(getString(map.get(MCKey.KEY_DATACENTER_DBKEY_DBPORT)));
        instance.setDbuser(getString(map.get(MCKey.KEY_DATACENTER_DBKEY_DBUSER)));
        instance.setDbpassword(getString(map.get(MCKey.KEY_DATACENTER_DBKEY_DBPASSWORD)));
        instance.setClusterDbUrl(getString(map.get(MCKey.KEY_DATACENTER_DBKEY_DBURL)));
        instance.setCluster(Boolean.parseBoolean(getString(map.get(MCKey.KEY_DATACENTER_DBKEY_IS_CLUSTER))));
        String loadFactor = getString(map.get(MCKey.KEY_DATACENTER_DBKEY_LOADFACTOR));
        // Worked cases: read-only with loadfactor absent or blank gives 1, read-write gives 0, and
        // " 3 " gives 3 either way. Text that is not an integer throws NumberFormatException.
        instance.setLoadFactor(loadFactor == null || loadFactor.trim().isEmpty() ? (readOnly ? 1 : 0) : Integer.parseInt(loadFactor.trim()));

        // The default properties may come as a JSON object or as properties text; any other type,
        // or none, leaves an empty Properties.
        Object defaultProperties = map.get(MCKey.KEY_DATACENTER_DBKEY_DEFAUT_PROPERTIES);
        Properties properties = new Properties();
        if (defaultProperties instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) defaultProperties).entrySet()) {
                // Entries with null values are dropped, and keys and values are turned into text.
                if (e.getValue() != null) {
                    properties.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
        } else if (defaultProperties instanceof String) {
            try {
                // The text is read in java.util.Properties format, so "a=1\nb=2" gives two
                // properties.
                properties.load(new StringReader((String) defaultProperties));
            } catch (IOException e) {
                // A read failure surfaces as an IllegalArgumentException carrying the whole text.
                throw new IllegalArgumentException("Bad defaultproperties: " + defaultProperties, e);
            }
        }
        instance.setDefaultProperties(properties);
        return instance;
    }

    /**
     * The web-client files of an MC reply, with the keys that setWebClientFiles sends.
     */
    @SuppressWarnings("unchecked")
    public static WebClientFiles getWebClientFiles(Map<String, Object> map) {
        // A null map gives null rather than an empty object.
        if (map == null) {
            return null;
        }
        WebClientFiles webClientFiles = new WebClientFiles();
        webClientFiles.setTenantId(getString(map.get("tenantid")));
        webClientFiles.setAccountId(getString(map.get("accountId")));
        webClientFiles.setDcid(getString(map.get("dcid")));
        webClientFiles.setIsv(getString(map.get("isv")));
        webClientFiles.setKeys(getString(map.get("keys")));
        webClientFiles.setIsRelativePath(getString(map.get("relativePath")));
        // files is always set, and stays empty when the key is missing or is not a list.
        List<File> files = new ArrayList<>();
        Object list = map.get("files");
        if (list instanceof List) {
            for (Object o : (List<Object>) list) {
                // Each element of files must be a map, else the cast throws ClassCastException.
                Map<String, Object> fileMap = (Map<String, Object>) o;
                File file = new File();
                file.setName(getString(fileMap.get("name")));
                file.setFileServerPath(getString(fileMap.get("fileserverpath")));
                file.setServerType(getString(fileMap.get("servertype")));
                file.setDestPath(getString(fileMap.get("destpath")));
                // needupdate is true only for "true" in any case.
                file.setNeedUpdate(Boolean.parseBoolean(getString(fileMap.get("needupdate"))));
                files.add(file);
            }
        }
        webClientFiles.setFiles(files);
        return webClientFiles;
    }

    private static String getUrl(String path) {
        String base = ConfigurationUtil.getString("mc.server.url", null);
        if (base == null || base.trim().isEmpty()) {
            throw new KDException(LoginErrorCode.loginMCServerFailed, "The MC's URL (mc.server.url) is not configured.");
        }
        base = base.trim();
        String p = path.trim();
        if (base.endsWith("/") && p.startsWith("/")) {
            return base + p.substring(1);
        }
        return base.endsWith("/") || p.startsWith("/") ? base + p : base + '/' + p;
    }

    @SuppressWarnings("unchecked")
    private static Object toData(String path, String reply) {
        // A null or blank reply gives null instead of a parse error.
        if (reply == null || reply.trim().isEmpty()) {
            return null;
        }
        Object o;
        try {
            // Parses into whatever the JSON holds: a map, a list, a string or a number.
            o = JSONUtils.cast(reply, Object.class);
        } catch (IOException e) {
            // Text that is not JSON is reported with the whole reply in the message.
            throw new KDException(e, LoginErrorCode.loginMCServerFailed, "MC call " + path.trim() + " gave no JSON: " + reply);
        }
        // Only a map that has a success key is treated as an envelope; maps without it and JSON
        // that is not a map are returned as parsed.
        if (o instanceof Map && ((Map<String, Object>) o).containsKey("success")) {
            Map<String, Object> map = (Map<String, Object>) o;
            // The call counts as successful only when success is true or "true" in any case;
            // false, "1" and null all fail.
            if (!Boolean.parseBoolean(getString(map.get("success")))) {
                String code = getString(map.get("errorCode"));
                // The MC's errorCode becomes the code of the exception, with loginMCServerFailed's
                // code when it is absent. The message joins the path and the MC's message.
                throw new KDException(new ErrorCode(code == null ? LoginErrorCode.loginMCServerFailed.getCode() : code, "%s"),
                        "MC call " + path.trim() + " failed: " + getString(map.get("message")));
            }
            // On success only data is returned, and a missing data key gives null.
            return map.get("data");
        }
        return o;
    }

    private static String toForm(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                // An ampersand goes before every pair but the first.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Key and value are URL-encoded in UTF-8, and a null value becomes empty, so
                // {a=null} gives a=.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
