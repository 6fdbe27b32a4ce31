/*
 * Stand-in for the ORM module's data-sync initialisation of an account, which the DB engine loads by name. The module
 * is not part of this project; the stand-in only checks that the account is known to the data centre.
 */
package kd.bos.orm.datasync.inittask;

import kd.bos.db.dbsystem.InitTask;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DataSyncInitTask implements InitTask {
    @Override
    public void init(String accountId) {
        if (AccountUtils.getAccountById(accountId) == null) {
            throw new KDException(BosErrorCode.configNotFound, "account not found: " + accountId);
        }
    }
}
