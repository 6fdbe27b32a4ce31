/*
 * Stand-in for the sharding engine: ends what ExtContext#setupThread set up.
 */
package kd.bos.xdb.ext;

public interface ExtContextThreadCloser extends AutoCloseable {

    @Override
    void close();
}
