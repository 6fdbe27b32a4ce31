/*
 * Stand-in for the sharding engine: a statement timeout for the current thread, ended by close().
 */
package kd.bos.xdb;

public interface QueryTimeout extends AutoCloseable {

    int getSeconds();

    @Override
    void close();
}
