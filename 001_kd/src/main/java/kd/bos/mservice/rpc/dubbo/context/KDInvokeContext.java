package kd.bos.mservice.rpc.dubbo.context;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The context a consumer hands to the provider with a call (e.g. tenant and account), by name.
 */
public class KDInvokeContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> values;

    public KDInvokeContext(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public String get(String name) {
        return values.get(name);
    }
}
