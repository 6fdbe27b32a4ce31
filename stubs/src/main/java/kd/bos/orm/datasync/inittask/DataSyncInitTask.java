/*
 * Stand-in for the ORM module's data-sync initialisation of an account, which the DB engine loads by name. The module
 * is not part of this project; the stand-in only checks that the data centre has a database for the account.
 */
package kd.bos.orm.datasync.inittask;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.dbsystem.InitTask;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DataSyncInitTask implements InitTask {
    @Override
    public void init(String accountId) {
        RequestContext rc = RequestContext.get();
        if (DBConfig.loadFromDataCenter(rc == null ? null : rc.getTenantId(), DBRoute.basedata.getRouteKey(), accountId,
                true).isEmpty()) {
            throw new KDException(BosErrorCode.configNotFound, "no database for account " + accountId);
        }
    }
}
