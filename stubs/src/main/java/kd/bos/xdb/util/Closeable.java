/*
 * Stand-in for the sharding engine: something to close, without a checked exception.
 */
package kd.bos.xdb.util;

public interface Closeable {

    void close();
}
