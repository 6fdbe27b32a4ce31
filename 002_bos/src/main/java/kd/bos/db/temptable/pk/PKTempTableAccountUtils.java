/*
 * Fetches all accounts of the current environment, turning any Exception from that lookup into an
 * empty list instead of failing.
 */
package kd.bos.db.temptable.pk;

import java.util.Collections;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;

public class PKTempTableAccountUtils {

	private PKTempTableAccountUtils() {

	}

    public static List<Account> getAllAccountsOfCurrentEnv() {
		try {
			return AccountUtils.getAllAccountsOfCurrentEnv();
		} catch (Exception e) {
			return Collections.emptyList();
		}
	}

}
