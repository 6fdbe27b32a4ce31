/*
 * Holds the connection settings of one database instance, used by Account to route by key.
 * readOnly is stored as text; isReadOnly interprets it, while Account compares it to "0" directly.
 * copy gives an instance whose properties object can be changed without touching the source.
 */
package kd.bos.dc.api.model;

import java.io.Serializable;
import java.util.Properties;

public class DBInstance implements Serializable {
    /**
     * Serialized forms stay compatible only while this value stays unchanged.
     */
    private static final long serialVersionUID = 707314683024331038L;
    private String routeKey;
    /**
     * isReadOnly treats "1" or "true" as read-only, but Account.getDefaultDBInstance treats only
     * "0" as writable.
     */
    private String readOnly;
    private String DBInsatnce;
    private String dbport;
    private String dbip;
    private String dbuser;
    private String dbpassword;
    private String dbtype;
    private String dbSchema;
    private boolean isCluster;
    private String clusterDbUrl;
    private int loadFactor = 0;
    /**
     * Starts non-null, but the setter stores whatever it is given; copy calls clone on it, so it
     * must be non-null when copy runs.
     */
    private Properties defaultProperties = new Properties();

    /**
     * String fields are shared with the source, while the properties map is cloned, so adding or
     * removing keys on the copy does not affect the source.
     */
    public DBInstance copy() {
        DBInstance copy = new DBInstance();
        copy.routeKey = this.routeKey;
        copy.readOnly = this.readOnly;
        copy.DBInsatnce = this.DBInsatnce;
        copy.dbport = this.dbport;
        copy.dbip = this.dbip;
        copy.dbuser = this.dbuser;
        copy.dbpassword = this.dbpassword;
        copy.dbtype = this.dbtype;
        copy.dbSchema = this.dbSchema;
        copy.isCluster = this.isCluster;
        copy.clusterDbUrl = this.clusterDbUrl;
        copy.loadFactor = this.loadFactor;
        copy.defaultProperties = (Properties)this.defaultProperties.clone();
        return copy;
    }

    public int getLoadFactor() {
        return this.loadFactor;
    }

    /**
     * Returns the live object, so changes made through it affect this instance.
     */
    public Properties getDefaultProperties() {
        return this.defaultProperties;
    }

    public String getRouteKey() {
        return this.routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getReadOnly() {
        return this.readOnly;
    }

    public boolean isReadOnly() {
        // Boolean.parseBoolean ignores case, so "1" and "TRUE" give true, while "0", "yes" and
        // null give false.
        return "1".equals(this.readOnly) || Boolean.parseBoolean(this.readOnly);
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }

    public String getDBInsatnce() {
        return this.DBInsatnce;
    }

    public void setDBInsatnce(String dBInsatnce) {
        this.DBInsatnce = dBInsatnce;
    }

    public String getDbport() {
        return this.dbport;
    }

    public void setDbport(String dbport) {
        this.dbport = dbport;
    }

    public String getDbip() {
        return this.dbip;
    }

    public void setDbip(String dbip) {
        this.dbip = dbip;
    }

    public String getDbuser() {
        return this.dbuser;
    }

    public void setDbuser(String dbuser) {
        this.dbuser = dbuser;
    }

    public String getDbpassword() {
        return this.dbpassword;
    }

    public void setDbpassword(String dbpassword) {
        this.dbpassword = dbpassword;
    }

    public String getDbtype() {
        return this.dbtype;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    public void setLoadFactor(int loadFactor) {
        this.loadFactor = loadFactor;
    }

    public String getClusterDbUrl() {
        return this.clusterDbUrl;
    }

    public void setClusterDbUrl(String dbUrl) {
        this.clusterDbUrl = dbUrl;
    }

    public boolean isCluster() {
        return this.isCluster;
    }

    public void setCluster(boolean cluster) {
        this.isCluster = cluster;
    }

    /**
     * Stores the given reference as it is, without copying it.
     */
    public void setDefaultProperties(Properties defaultProperties) {
        this.defaultProperties = defaultProperties;
    }

    public String getDbSchema() {
        return this.dbSchema;
    }

    public void setDbSchema(String dbSchema) {
        this.dbSchema = dbSchema;
    }

}
