package kd.bos.db.pktemptable.service;

import kd.bos.db.pktemptable.utils.OnlyUseFor;

/**
 * <h1>主键临时表服务</h1>
 * <p>
 * PKTempTableService类是主键临时表服务的抽象类，提供创建主键临时表的方法。
 * </p>
 */
@OnlyUseFor({"bos-dbengine", "bos-ormengine"})
public abstract class PKTempTableService {

    /**
     * <h1>创建主键临时表</h1>
     *
     * <h1>Creates the temporary table of primary key.</h1>
     *
     * @return 主键临时表，类型：Long <br/>
     *             a temporary table with long type primary key.
     * @param reuseInTx 事务内是否可复用，类型：boolean <br/>
     *                  Whether it is reusable in Tx.
     */
    public abstract AbstractPKTempTable createPKLong(boolean reuseInTx);

    /**
     * <h1>创建主键临时表</h1>
     *
     * <h1>Creates the temporary table of primary key.</h1>
     *
     * @return 主键临时表，类型：String <br/>
     *             a temporary table with String type primary key.
     * @param reuseInTx 事务内是否可复用，类型：boolean <br/>
     *                  Whether it is reusable in Tx.
     */
    public abstract AbstractPKTempTable createPKString(boolean reuseInTx);

    /**
     * <h1>创建主键临时表</h1>
     *
     * <h1>Creates the temporary table of primary key.</h1>
     *
     * @return 主键临时表，类型：大字符串 <br/>
     *             a temporary table with big string type primary key.
     * @param reuseInTx 事务内是否可复用，类型：boolean <br/>
     *                  Whether it is reusable in Tx.
     */
    public abstract AbstractPKTempTable createPKBigString(boolean reuseInTx);
}
