package kd.bos.mservice.sdk.thread;

import kd.bos.thread.ThreadTruck;

/**
 * The microservice SDK's view of the values the current thread carries ({@link ThreadTruck}).
 */
public class InnerThreadTruck {
    public static Object get(String key) {
        return ThreadTruck.get(key);
    }
}
