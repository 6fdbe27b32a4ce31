/*
 * A mutable bean with one getter and setter per field and no logic of its own. Values are stored
 * and returned exactly as given.
 */
package kd.bos.mc.webclient;

import java.util.List;

/**
 * The web-client files of an account as the management centre keeps them.
 */
public class WebClientFiles {

    private String tenantId;
    private String accountId;
    private String dcid;
    private String isv;
    private String keys;
    /**
     * Held as text rather than a boolean; the setter accepts any string and nothing here parses
     * it.
     */
    private String isRelativePath;
    /**
     * Null until set. The getter returns the same list the setter received, so changes to it show
     * in this object.
     */
    private List<File> files;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getDcid() {
        return dcid;
    }

    public void setDcid(String dcid) {
        this.dcid = dcid;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getIsRelativePath() {
        return isRelativePath;
    }

    public void setIsRelativePath(String isRelativePath) {
        this.isRelativePath = isRelativePath;
    }

    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }
}
