/*
 * Result of a read/write confirmation: whether every node acknowledged, which nodes did, and which
 * are still pending.
 */
package kd.bos.db.sharding.tablerw;

import java.util.Set;

public class ZKWatichConfirmNotifier {

    private boolean confirmAll;
    private Set<String> hasNotifier;
    private Set<String> tobeNotifier;

    /**
     * The sets are stored as given. The setters let callers replace the flag or either set after
     * creation.
     */
    ZKWatichConfirmNotifier(boolean confirmAll, Set<String> hasNotifier, Set<String> tobeNotifier) {
        this.confirmAll = confirmAll;
        this.hasNotifier = hasNotifier;
        this.tobeNotifier = tobeNotifier;
    }

    public boolean isConfirmAll() {
        return confirmAll;
    }

    public void setConfirmAll(boolean confirmAll) {
        this.confirmAll = confirmAll;
    }

    public Set<String> getHasNotifier() {
        return hasNotifier;
    }

    public void setHasNotifier(Set<String> hasNotifier) {
        this.hasNotifier = hasNotifier;
    }

    public Set<String> getTobeNotifier() {
        return tobeNotifier;
    }

    public void setTobeNotifier(Set<String> tobeNotifier) {
        this.tobeNotifier = tobeNotifier;
    }

}
