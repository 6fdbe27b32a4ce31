package kd.bos.db.pktemptable.table;

import java.util.Collection;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.utils.OnlyUseFor;

/**
 * 主键临时表分库操作
 * 此接口为内部使用的 , 请统一使用 operator
 */
@OnlyUseFor("inner")
public interface PKTempTableOperator {

    /**
     * 创建库临时表.
     * <p>会 TX.requiresNew
     *
     * @param route 库路由
     * @param table 临时表
     */
    void create(DBRoute route, InnerPKTempTable table);

    /**
     * 删除临时表
     * <p>会 TX.requiresNew
     *
     * @param route 库路由
     * @param table 临时表
     */
    void drop(DBRoute route, InnerPKTempTable table);

    /**
     * 根据临时表名删除临时表
     * <p>会 TX.requiresNew
     *
     * @param route 库路由
     * @param name  临时表名称
     */
    void drop(DBRoute route, String name);

    /**
     * 清空所有数据
     * <p>会 TX.requiresNew
     *
     * @param route 路由
     * @param table 临时表
     */
    void truncate(DBRoute route, InnerPKTempTable table);

    /**
     * 插入内容到 pk临时表
     *
     * @param route        路由
     * @param table        临时表
     * @param noNullValues 需要插入临时表的内容
     * @param version      版本号
     */
    void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValues, int version);

    /**
     * 根据版本删除临时表数据
     * <p> 会 TX.requiresNew
     *
     * @param route    路由
     * @param table    临时表
     * @param versions 需要删除的版本号
     * @return 影响行数
     */
    int delete(DBRoute route, InnerPKTempTable table, Set<Integer> versions);

    /**
     * 判断临时表是否存在
     *
     * @param route 路由信息
     * @param name  临时表名
     * @return true if this table exists
     */
    boolean exist(DBRoute route, String name);

    /**
     * 判断pk临时表是否有效
     *
     * @param route 路由信息
     * @param name  临时表名
     * @return true if this table is valid (may have some data)
     */
    boolean validTable(DBRoute route, String name);

}
