package kd.bos.tenant.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of tenant changes.
 */
public class TenantListenerManager {
    private static final List<TenantListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addTenantListener(TenantListener listener) {
        LISTENERS.add(listener);
    }
}
