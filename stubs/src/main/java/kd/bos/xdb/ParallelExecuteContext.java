/*
 * Stand-in for the sharding engine: the caller's context for the engine's worker threads.
 */
package kd.bos.xdb;

/**
 * The stand-in engine starts no worker threads, so it calls neither method.
 */
public interface ParallelExecuteContext {

    boolean useArchiveRoute(String dbRoute);

    boolean writtenInTX(String routeKey, String querySQL);
}
