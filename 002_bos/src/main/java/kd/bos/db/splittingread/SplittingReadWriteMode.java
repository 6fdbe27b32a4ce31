package kd.bos.db.splittingread;

/**
 * Read-write routing modes kept by ThreadReadWriteContext for the current thread.
 */
public enum SplittingReadWriteMode {

    read, write, auto;

}
