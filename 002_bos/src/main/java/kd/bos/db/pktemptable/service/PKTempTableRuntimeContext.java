/*
 * Keeps one shared registry of runtime contexts, one per tenant, account and route, each holding
 * the request context, route and table operator of a core service that registered it. register
 * fills the registry from a service, and snapshotRuntimeContext hands out a copy of its entries,
 * so callers can iterate without seeing later registrations.
 */
package kd.bos.db.pktemptable.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.table.PKTempTableOperator;

public class PKTempTableRuntimeContext {

    private static final PKTempTableRuntimeContext INSTANCE = new PKTempTableRuntimeContext();
    private final Map<String, Context> store = new ConcurrentHashMap<>(64);

    static PKTempTableRuntimeContext getInstance() {
        return INSTANCE;
    }

    public void register(PKTempTableCoreService service) {
        RequestContextInfo rc = service.getRc();
        DBRoute route = service.getRoute();
        // The key is tenantId#accountId#routeKey; computeIfAbsent keeps the context of the first
        // service registered under a key, so later registrations with the same key change nothing.
        store.computeIfAbsent(
            rc.getTenantId() + '#' + rc.getAccountId() + '#' + route.getRouteKey(),
            k -> new Context(rc, route, service.getOperator())
        );
    }

    public List<Context> snapshotRuntimeContext() {
        return new ArrayList<>(store.values());
    }


    public static class Context {

        private final RequestContextInfo rc;
        private final DBRoute route;
        private final PKTempTableOperator operator;

        public Context(RequestContextInfo rc, DBRoute route, PKTempTableOperator operator) {
            this.rc = rc;
            this.route = route;
            this.operator = operator;
        }

        public RequestContextInfo getRc() {
            return rc;
        }

        public DBRoute getRoute() {
            return route;
        }

        public PKTempTableOperator getOperator() {
            return operator;
        }

        @Override
        public String toString() {
            return "Context{" + "rc=" + rc + ", route=" + route + '}';
        }
    }

}
