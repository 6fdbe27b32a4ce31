/*
 * Holds a snapshot of connection-pool counters, along with a message and the time it was built. It
 * can add another snapshot's counters into its own to total several pools. A null or negative
 * counter means the value is unknown: addup skips it when summing and toString leaves it out. sum
 * reaches the fields by name through reflection, caching each Field in a static map shared by all
 * instances.
 */
package kd.bos.db.datasource.x;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.xdb.util.DateUtil;

public class XPoolStatus {

    /**
     * Prefix of toString; addup does not change it.
     */
    private String msg;
    private Integer active, idle, maxTotal, maxIdle, waitCount;
    private Long createdCount, destroyedCount, borrowedCount, returnedCount;
    private final String createTime;
    /**
     * Keyed by field name, filled lazily by sum and never cleared.
     */
    private static final Map<String, Field> FIELD_MAP = new ConcurrentHashMap<>(16);

    public XPoolStatus(String msg) {
        this.msg = msg;
        // Stamped once at construction to millisecond precision; addup leaves it unchanged.
        createTime = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /**
     * Adds other's value of the named field into this one. Integer and Long fields are added, with
     * a missing own value taken as zero; Strings are concatenated, and other types are ignored.
     * For example, active 3 plus 2 gives 5, while an other value of -1 leaves this one as it is.
     * An unknown name throws NoSuchFieldException.
     */
    public void sum(String fieldName, XPoolStatus other) throws NoSuchFieldException, IllegalAccessException {
        Field field = FIELD_MAP.get(fieldName);
        // Two threads may both miss and look up the Field; both then store an equal Field under
        // the same name.
        if (field == null) {
            field = this.getClass().getDeclaredField(fieldName);
            FIELD_MAP.put(fieldName, field);
        }
        if (field.getType().equals(Integer.class)) {
            Integer val = (Integer) field.get(other);
            // A negative value marks an unknown count, so it is never added to the total.
            if (val == null || val < 0) return;
            Integer old = (Integer) field.get(this);
            if (old == null) old = 0;
            field.set(this, old + val);
        } else if (field.getType().equals(Long.class)) {
            Long val = (Long) field.get(other);
            if (val == null || val < 0) return;
            Long old = (Long) field.get(this);
            if (old == null) old = 0L;
            field.set(this, old + val);
        } else if (field.getType().equals(String.class)) {
            String val = (String) field.get(other);
            if (val == null) return;
            String old = (String) field.get(this);
            if (old == null) old = "";
            field.set(this, old + val);
        } else {
            DiscardUtil.discard();
        }
    }

    /**
     * Sums the nine counter fields; msg and createTime are not combined. A reflection error stops
     * the remaining sums and is discarded, so counters already added stay added.
     */
    public void addup(XPoolStatus xps) {
        try {
            sum("active", xps);
            sum("idle", xps);
            sum("maxTotal", xps);
            sum("maxIdle", xps);
            sum("waitCount", xps);
            sum("createdCount", xps);
            sum("destroyedCount", xps);
            sum("borrowedCount", xps);
            sum("returnedCount", xps);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            DiscardUtil.discard(e);
        }
    }

    void setActive(Integer active) {
        this.active = active;
    }

    void setIdle(Integer idle) {
        this.idle = idle;
    }

    void setMaxTotal(Integer maxTotal) {
        this.maxTotal = maxTotal;
    }

    void setMaxIdle(Integer maxIdle) {
        this.maxIdle = maxIdle;
    }

    void setWaitCount(Integer waitCount) {
        this.waitCount = waitCount;
    }

    void setCreatedCount(Long createdCount) {
        this.createdCount = createdCount;
    }

    void setDestroyedCount(Long destroyedCount) {
        this.destroyedCount = destroyedCount;
    }

    void setBorrowedCount(Long borrowedCount) {
        this.borrowedCount = borrowedCount;
    }

    void setReturnedCount(Long returnedCount) {
        this.returnedCount = returnedCount;
    }

    public Integer getActive() {
        return active;
    }

    public Integer getIdle() {
        return idle;
    }

    public Integer getMaxTotal() {
        return maxTotal;
    }

    public Integer getMaxIdle() {
        return maxIdle;
    }

    public Long getCreatedCount() {
        return createdCount;
    }

    public Long getDestroyedCount() {
        return destroyedCount;
    }

    public Long getBorrowedCount() {
        return borrowedCount;
    }

    public Long getReturnedCount() {
        return returnedCount;
    }

    public Integer getWaitCount() {
        return waitCount;
    }

    public String getCreateTime() {
        return createTime;
    }

    @Override
    public String toString() {
        // Only counters that are set and non-negative appear. If active is missing, the text
        // starts with a comma after POOL{, e.g. msg POOL{,idle:4,createTime:...}.
        StringBuilder sb = new StringBuilder(msg).append(" POOL{");
        if (active != null && active >= 0) {
            sb.append("active:").append(active);
        }
        if (idle != null && idle >= 0) {
            sb.append(",idle:").append(idle);
        }
        if (maxTotal != null && maxTotal >= 0) {
            sb.append(",maxTotal:").append(maxTotal);
        }
        if (maxIdle != null && maxIdle >= 0) {
            sb.append(",maxIdle:").append(maxIdle);
        }
        if (waitCount != null && waitCount >= 0) {
            sb.append(",waitCount:").append(waitCount);
        }
        if (createdCount != null && createdCount >= 0) {
            sb.append(",createdCount:").append(createdCount);
        }
        if (destroyedCount != null && destroyedCount >= 0) {
            sb.append(",destroyedCount:").append(destroyedCount);
        }
        if (borrowedCount != null && borrowedCount >= 0) {
            sb.append(",borrowedCount:").append(borrowedCount);
        }
        if (returnedCount != null && returnedCount >= 0) {
            sb.append(",returnedCount:").append(returnedCount);
        }
        sb.append(",createTime:").append(createTime);
        sb.append('}');
        return sb.toString();
    }
}
