/*
 * Single-method contract for starting a background temp-table service.
 */
package kd.bos.db.pktemptable.service;

public interface PKTempTableDaemonService {
    /**
     * 启动PKTempTable后台服务
     */
    void start();
}
