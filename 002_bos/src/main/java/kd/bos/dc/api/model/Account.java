/*
 * Holds the settings of one account, plus the list of database instances it can route to. Two
 * helpers pick an instance from that list: getDefaultDBInstance returns the writable default, and
 * getDBInstanceByRouteKey looks one up by route key. getAllSourceTypes parses the stored user
 * source type text into an array. Equality and hashing depend only on accountNumber.
 */
package kd.bos.dc.api.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class Account implements Serializable {
    private String accountId;
    private String accountName;
    private String accountNumber;
    private boolean isDefault;
    private String version;
    private String eid;
    private String yzjUrl;
    private String ssoPlugin;
    private String yzjWeb;
    private String yzjOrgNo;
    private String userSourceType;
    private String keyFile;
    private String tenantId;
    /**
     * Defaults to an empty string, unlike the other string fields, which default to null.
     */
    private String productVersion = "";
    private boolean splittingRead;
    private boolean isdtsenable;
    private String docDomain;
    /**
     * Stays null until it is set; both lookup methods then return null.
     */
    private List<DBInstance> DBInstanceList = null;

    public String getAccountId() {
        return this.accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }


    /**
     * Only "true", in any letter case, gives true; null, "1" and "yes" all give false.
     */
    public void setDefault(String isDefault) {
        this.isDefault = false;
        if (isDefault != null && "true".equalsIgnoreCase(isDefault)) {
            this.isDefault = true;
        }

    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEid() {
        return this.eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getYzjUrl() {
        return this.yzjUrl;
    }

    public void setYzjUrl(String yzjUrl) {
        this.yzjUrl = yzjUrl;
    }

    public String getSsoPlugin() {
        return this.ssoPlugin;
    }

    public void setSsoPlugin(String ssoPlugin) {
        this.ssoPlugin = ssoPlugin;
    }

    public String getYzjWeb() {
        return this.yzjWeb;
    }

    public void setYzjWeb(String yzjWeb) {
        this.yzjWeb = yzjWeb;
    }

    public String getYzjOrgNo() {
        return this.yzjOrgNo;
    }

    public void setYzjOrgNo(String yzjOrgNo) {
        this.yzjOrgNo = yzjOrgNo;
    }

    /**
     * Returns the raw stored text; getAllSourceTypes returns the parsed form.
     */
    public String getUserSourceTypeOutput() {
        return this.userSourceType;
    }

    /**
     * Example: "[1, 2,3]" loses its brackets and spaces to become "1,2,3" and splits into
     * {"1","2","3"}. Null or blank text gives {"2"}, and "[]" gives {""}.
     */
    public String[] getAllSourceTypes() {
        String[] args = new String[]{"2"};
        if (this.userSourceType != null) {
            String tempString = this.userSourceType;
            if (tempString != null && tempString.trim().length() > 0) {
                tempString = tempString.replace("[", "");
                tempString = tempString.replace("]", "");
                tempString = tempString.replace(" ", "");
                args = tempString.split(",");
            }
        }

        return args;
    }

    public void setUserSourceType(String userSourceType) {
        this.userSourceType = userSourceType;
    }

    public String getKeyFile() {
        return this.keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getAccountNumber() {
        return this.accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getTenantId() {
        return this.tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public List<DBInstance> getDBInstanceList() {
        return this.DBInstanceList;
    }

    public void setDBInstanceList(List<DBInstance> DBInstanceList) {
        this.DBInstanceList = DBInstanceList;
    }

    public String getProductVersion() {
        return this.productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    /**
     * Returns the first writable instance whose route key is basedata (case-insensitive). Failing
     * that, it returns the last writable one with an empty route key, and otherwise null. For
     * [A("0",""), B("0",""), C("1","basedata")], C is read-only, so the result is B.
     */
    public DBInstance getDefaultDBInstance() {
        DBInstance returnInstance = null;
        DBInstance instanceTmp = null;
        if (this.DBInstanceList != null) {
            Iterator iterator = this.DBInstanceList.iterator();

            while(iterator.hasNext()) {
                DBInstance instance = (DBInstance)iterator.next();
                // Only the exact string "0" counts as writable here, so "false" does not, even
                // though DBInstance.isReadOnly would treat it as not read-only.
                if ("0".equals(instance.getReadOnly()) && "basedata".equalsIgnoreCase(instance.getRouteKey())) {
                    returnInstance = instance;
                    break;
                }

                // The basedata case never reaches this check because the branch above has already
                // broken out of the loop, so only empty-route instances are remembered; a null
                // route key matches neither check.
                if ("0".equals(instance.getReadOnly()) && ("".equals(instance.getRouteKey()) || "basedata".equalsIgnoreCase(instance.getRouteKey()))) {
                    instanceTmp = instance;
                }
            }

            if (returnInstance == null) {
                returnInstance = instanceTmp;
            }

            return returnInstance;
        } else {
            return returnInstance;
        }
    }

    /**
     * Returns the first instance whose route key matches, ignoring case. A null routeKey returns
     * null, and instances with a null route key never match.
     */
    public DBInstance getDBInstanceByRouteKey(String routeKey) {
        DBInstance returnInstance = null;
        if (routeKey != null && this.DBInstanceList != null) {
            Iterator iterator = this.DBInstanceList.iterator();

            DBInstance instance;
            do {
                if (!iterator.hasNext()) {
                    return returnInstance;
                }

                instance = (DBInstance)iterator.next();
            } while(!routeKey.equalsIgnoreCase(instance.getRouteKey()));

            returnInstance = instance;
        }

        return returnInstance;
    }

    /**
     * Decided only by accountNumber; when this account's number is null, the result is false even
     * when comparing the account with itself.
     */
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (this.accountNumber != null && obj instanceof Account && obj != null && this.accountNumber.equals(((Account)obj).accountNumber)) {
            isEquals = true;
        }

        return isEquals;
    }

    /**
     * Agrees with equals: every account with a null number hashes to 17, and the rest hash to
     * 17*31 plus the number's hash.
     */
    public int hashCode() {
        int hash = 17;
        if (this.accountNumber != null) {
            hash = hash * 31 + this.accountNumber.hashCode();
        }

        return hash;
    }

    public boolean isSplittingRead() {
        return this.splittingRead;
    }

    public void setSplittingRead(boolean splittingRead) {
        this.splittingRead = splittingRead;
    }

    public boolean isDtsEnable() {
        return this.isdtsenable;
    }

    public void setDtsEnable(boolean isdtsenable) {
        this.isdtsenable = isdtsenable;
    }

    public String getDocDomain() {
        return this.docDomain;
    }

    public void setDocDomain(String docDomain) {
        this.docDomain = docDomain;
    }

    /**
     * Labelled "DataCenter". It leaves out productVersion, splittingRead, the DTS flag and
     * docDomain.
     */
    public String toString() {
        return "DataCenter [accountId=" + this.accountId + ", accountName=" + this.accountName + ", accountNumber=" + this.accountNumber + ", isDefault=" + this.isDefault + ", version=" + this.version + ", eid=" + this.eid + ", yzjUrl=" + this.yzjUrl + ", ssoPlugin=" + this.ssoPlugin + ", yzjWeb=" + this.yzjWeb + ", yzjOrgNo=" + this.yzjOrgNo + ", userSourceType=" + this.userSourceType + ", keyFile=" + this.keyFile + ", tenantId=" + this.tenantId + ", DBInstanceList=" + this.DBInstanceList + "]";
    }
}
