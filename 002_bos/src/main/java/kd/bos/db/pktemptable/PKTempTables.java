package kd.bos.db.pktemptable;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.service.PKTempTableServiceFactory;

/**
 * 通过对应路由的临时表服务创建主键临时表
 */
public class PKTempTables {

    private PKTempTables() {
        // 不可实例化
    }

    /**
     * 创建Long类型临时表
     *
     * @param route 临时表所在库路由信息
     * @return Long类型的主键临时表
     */
    public static kd.bos.db.pktemptable.PKTempTable createPKLong(DBRoute route) {
        // The returned table is AutoCloseable; callers should close it, for example with
        // try-with-resources, once done.
        return PKTempTableServiceFactory.getService(route).createPKLong(false);
    }

    /**
     * 创建String类型的临时表
     *
     * @param route 临时表所在库路由信息
     * @return String类型的主键临时表
     */
    public static kd.bos.db.pktemptable.PKTempTable createPKString(DBRoute route) {
        return PKTempTableServiceFactory.getService(route).createPKString(false);
    }

    /**
     * 创建大字符串类型的临时表
     *
     * @param route 临时表所在库路由信息
     * @return BigString类型的主键临时表
     */
    public static kd.bos.db.pktemptable.PKTempTable createPKBigString(DBRoute route) {
        return PKTempTableServiceFactory.getService(route).createPKBigString(false);
    }
}
