/*
 * Stand-in for the archive module's switch of archiving for the current account (called by name by the DB engine).
 */
package kd.bos.archive.config;

/**
 * No archive is configured here, so archiving is off for every account.
 */
public class AccountEnable {
    public static Boolean isAccountEnable() {
        return Boolean.FALSE;
    }
}
