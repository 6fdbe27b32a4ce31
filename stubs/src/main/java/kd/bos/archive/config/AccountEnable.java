/*
 * Stand-in for the archive module's switch of archiving for the current account (called by name by the DB engine).
 * Setting: archive.accounts, the comma-separated ids of the accounts that archive.
 */
package kd.bos.archive.config;

import kd.bos.context.RequestContext;

/**
 * Archiving is on for the account of the thread's request context when archive.accounts lists it.
 */
public class AccountEnable {
    private static final String ARCHIVE_ACCOUNTS = "archive.accounts";

    /**
     * FALSE without a request context.
     */
    public static Boolean isAccountEnable() {
        RequestContext rc = RequestContext.get();
        return rc != null && ArchiveSettings.list(ARCHIVE_ACCOUNTS).contains(rc.getAccountId());
    }
}
