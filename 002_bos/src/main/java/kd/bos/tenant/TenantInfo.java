package kd.bos.tenant;

import java.io.Serializable;
import java.util.Map;

/**
 * A tenant of the environment: number, name, instance, whether it joined the improvement programme,
 * when it was created and with which product versions.
 */
public class TenantInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private String instanceNumber;
    private boolean joinImprovement;
    private Long createTime;
    private Map<String, String> createVersion;

    public TenantInfo(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setInstanceNumber(String instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public void setJoinImprovement(boolean joinImprovement) {
        this.joinImprovement = joinImprovement;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    /**
     * Product number to the version the tenant was created with.
     */
    public void setCreateVersion(Map<String, String> createVersion) {
        this.createVersion = createVersion;
    }
}
