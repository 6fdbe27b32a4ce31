/*
 * Stand-in for the sharding engine: its event bus between nodes.
 */
package kd.bos.xdb.eventbus;

import java.util.function.Consumer;

/**
 * The stand-in engine publishes no events, so subscribing and starting a channel do nothing.
 */
public final class EventBus {

    private EventBus() {
    }

    public static <E> void subscribe(String channel, Class<E> eventClass, Consumer<? super E> handler) {
    }

    public static void startService(String channel) {
    }
}
