/*
 * Stand-in for the management centre's (MC) HTTP API, which cannot be had here. It serves, on 127.0.0.1, the calls
 * that kd.bos.dc.utils.MCApiUtil makes for the MC clients (kd.bos.dc.mc.impl.LoginMCService*Impl): the tenants, the
 * accounts of a tenant, one account by id, a tenant's LPTA parameters, the database instances of an account, MC data
 * set and get, and the gray-release calls. The tenants and accounts are given at start in the shape that
 * LoginMCServiceZKImpl reads from the system properties: a JSON object with "mc.tenant.ids" (the list of tenants) and
 * "mc.tenant.<tenant>.data" (the list of accounts of each tenant), each value a JSON array or the JSON text of one;
 * "mc.tripinfo" lists the trip users, each {"accountid", "tenantid", "user", "outsystemflag"}. MC data, the
 * web-client files saved for each tenant and keys, and the gray state of each cluster are kept in memory. Every call
 * is a POST of a JSON object; the reply is {"success":true,"data":...}, or
 * {"success":false,"errorCode":...,"message":...} for a call that fails (MC data that is not there fails with code
 * 626). Calls are answered one at a time, on the server's own thread.
 */
package mc.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MCServer {
    private static final String TENANT_IDS = "mc.tenant.ids";
    private static final String TENANT_DATA_PREFIX = "mc.tenant.";
    private static final String TENANT_DATA_SUFFIX = ".data";
    private static final String TRIP_INFO = "mc.tripinfo";
    /** The error code of MC data that is not there; the clients read it as no value. */
    private static final String NO_DATA = "626";
    private static final TypeReference<List<Map<String, Object>>> LIST_OF_MAPS = new TypeReference<List<Map<String, Object>>>() {
    };
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<Map<String, Object>> tenants;
    private final List<Map<String, Object>> tripInfo;
    private final Map<String, Map<String, Object>> webClientFiles = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> accounts = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> mcData = new HashMap<>();
    private final Map<String, Map<String, Object>> gray = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    private HttpServer server;

    /**
     * A server (not started) for the tenants and accounts of data, in the shape described above.
     */
    public MCServer(Map<String, ?> data) throws IOException {
        tenants = list(data.get(TENANT_IDS));
        tripInfo = list(data.get(TRIP_INFO));
        for (Map.Entry<String, ?> e : data.entrySet()) {
            String key = e.getKey();
            if (key.startsWith(TENANT_DATA_PREFIX) && key.endsWith(TENANT_DATA_SUFFIX)
                    && key.length() > TENANT_DATA_PREFIX.length() + TENANT_DATA_SUFFIX.length()) {
                accounts.put(key.substring(TENANT_DATA_PREFIX.length(), key.length() - TENANT_DATA_SUFFIX.length()), list(e.getValue()));
            }
        }
        calls.put("/kapi/app/mc/GetTenantInfoService", p -> tenants);
        calls.put("/kapi/app/mc/GetDataCenterInfoService", p -> accountsOf(required(p, "tenantId")));
        calls.put("/login/getdatacenterbyid", p -> account(required(p, "dataCenterId")));
        calls.put("/kapi/app/mc/GetSingleDataCenterInfoService", p -> lptaParameter(required(p, "tenantNumber")));
        calls.put("/kapi/app/mc/GetDbInstanceListService", p -> dbInstances(required(p, "dataCenterId")));
        calls.put("/kapi/app/mc/GetCtripInfo", p -> tripInfo(text(p, "outSystemFlag")));
        calls.put("/kapi/app/mc/WebClientFilesSaveService", this::setWebClientFiles);
        calls.put("/kapi/app/mc/GetWebClientFilesService", this::getWebClientFiles);
        calls.put("/kapi/app/mc/DataSaveSetService", this::setData);
        calls.put("/kapi/app/mc/DataSaveGetService", this::getData);
        // the paths of the same calls of LoginMCServiceDbImpl
        calls.put("/datasave/set", this::setData);
        calls.put("/datasave/get", this::getData);
        calls.put("/kapi/app/mc/getGrayEnvironmentInfo", p -> gray.get(required(p, "clusterNumber")));
        calls.put("/kapi/app/mc/getGrayAppGroup", p -> gray.get(required(p, "clusterNumber")));
        calls.put("/kapi/app/mc/updateGrayUserInfo", this::setGray);
        calls.put("/kapi/app/mc/upgradeGrayStrategy", this::setGray);
    }

    /**
     * Starts a server for the tenants and accounts of data on port (0: a free port) of 127.0.0.1.
     */
    public static MCServer start(Map<String, ?> data, int port) throws IOException {
        MCServer mc = new MCServer(data);
        mc.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mc.server.createContext("/", mc::handle);
        mc.server.start();
        return mc;
    }

    /**
     * Starts a server for the tenants and accounts of a JSON file on port (0: a free port) of 127.0.0.1.
     */
    public static MCServer start(Path file, int port) throws IOException {
        Map<String, Object> data = MAPPER.readValue(file.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {
        });
        return start(data, port);
    }

    /**
     * The base URL to give the clients ({@code mc.server.url}).
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Starts a server: {@code MCServer <JSON file of tenants and accounts> [port]}; without a port on a free one. It
     * prints the URL to set as mc.server.url.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: MCServer <JSON file of tenants and accounts> [port]");
            System.exit(2);
        }
        MCServer mc = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("mc.server.url=" + mc.getUrl());
    }

    private List<Map<String, Object>> accountsOf(String tenantId) {
        List<Map<String, Object>> list = accounts.get(tenantId);
        return list == null ? Collections.<Map<String, Object>>emptyList() : list;
    }

    /**
     * The account of that id in any tenant (ids compare case-insensitively, as LoginMCServiceZKImpl does); null when
     * there is none.
     */
    private Map<String, Object> account(String accountId) {
        for (List<Map<String, Object>> list : accounts.values()) {
            for (Map<String, Object> account : list) {
                if (accountId.equalsIgnoreCase(text(account, "datacenterid"))) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * The secret, expiration and islmbcsencode of the tenant's entry, as text; null for a tenant that is not there.
     */
    private Map<String, Object> lptaParameter(String tenantNumber) {
        for (Map<String, Object> tenant : tenants) {
            if (tenantNumber.equals(text(tenant, "tenantnumber"))) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (String key : new String[] { "secret", "expiration", "islmbcsencode" }) {
                    map.put(key, text(tenant, key));
                }
                return map;
            }
        }
        return null;
    }

    /**
     * The database instances of the account's instancelist, as number (the route key) and name (the database).
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> dbInstances(String accountId) {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> account = account(accountId);
        Object instances = account == null ? null : account.get("instancelist");
        if (instances instanceof List) {
            for (Object o : (List<Object>) instances) {
                Map<String, Object> instance = (Map<String, Object>) o;
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("number", text(instance, "routekey"));
                map.put("name", text(instance, "dbinsatnce"));
                list.add(map);
            }
        }
        return list;
    }

    /**
     * The trip users whose outsystemflag is the one asked for.
     */
    private List<Map<String, Object>> tripInfo(String outSystemFlag) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> info : tripInfo) {
            if (String.valueOf(outSystemFlag).equals(text(info, "outsystemflag"))) {
                list.add(info);
            }
        }
        return list;
    }

    private Object setWebClientFiles(Map<String, Object> p) {
        webClientFiles.put(webClientFilesKey(p), p);
        return null;
    }

    /**
     * The web-client files last saved for the tenant and keys; a text, which the clients read as no files, when none
     * were.
     */
    private Object getWebClientFiles(Map<String, Object> p) {
        Map<String, Object> files = webClientFiles.get(webClientFilesKey(p));
        return files == null ? "no web-client files saved" : files;
    }

    private static String webClientFilesKey(Map<String, Object> p) {
        return required(p, "tenantid") + '/' + required(p, "keys");
    }

    private Object setData(Map<String, Object> p) {
        String value = required(p, "value");
        mcData.computeIfAbsent(required(p, "DCID"), k -> new HashMap<>()).put(required(p, "key"), value);
        return null;
    }

    private Object getData(Map<String, Object> p) {
        String dcid = required(p, "DCID");
        String key = required(p, "key");
        Map<String, String> data = mcData.get(dcid);
        String value = data == null ? null : data.get(key);
        if (value == null) {
            throw new Failure(NO_DATA, "no MC data " + key + " of " + dcid);
        }
        return value;
    }

    /**
     * Merges the call's parameters into the gray state of the cluster they name (clusterNumber); the gray calls that
     * read answer that state (isBGDeploy, isCurrentGreen, ...), or nothing for a cluster with none.
     */
    private Object setGray(Map<String, Object> p) {
        gray.computeIfAbsent(required(p, "clusterNumber"), k -> new LinkedHashMap<>()).putAll(p);
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        int status = 200;
        Call call = "POST".equals(exchange.getRequestMethod()) ? calls.get(exchange.getRequestURI().getPath()) : null;
        if (call == null) {
            status = 404;
            reply.put("success", false);
            reply.put("errorCode", "404");
            reply.put("message", "not served here: " + exchange.getRequestMethod() + ' ' + exchange.getRequestURI().getPath());
        } else {
            try {
                Object data = call.answer(params(exchange.getRequestBody()));
                reply.put("success", true);
                reply.put("data", data);
            } catch (Failure e) {
                reply.put("success", false);
                reply.put("errorCode", e.code);
                reply.put("message", e.getMessage());
            } catch (IOException | RuntimeException e) {
                reply.put("success", false);
                reply.put("errorCode", "500");
                reply.put("message", e.toString());
            }
        }
        byte[] body = MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> params(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bytes.write(buf, 0, n);
        }
        if (bytes.size() == 0) {
            return new HashMap<>();
        }
        Object o = MAPPER.readValue(bytes.toByteArray(), Object.class);
        if (o == null) {
            return new HashMap<>();
        }
        if (!(o instanceof Map)) {
            throw new Failure("400", "the parameters are not a JSON object");
        }
        return (Map<String, Object>) o;
    }

    private static List<Map<String, Object>> list(Object value) throws IOException {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof String) {
            return MAPPER.readValue((String) value, LIST_OF_MAPS);
        }
        return MAPPER.convertValue(value, LIST_OF_MAPS);
    }

    private static String required(Map<String, Object> p, String key) {
        String value = text(p, key);
        if (value == null || value.isEmpty()) {
            throw new Failure("400", key + " is missing");
        }
        return value;
    }

    private static String text(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private interface Call {
        Object answer(Map<String, Object> params);
    }

    private static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
