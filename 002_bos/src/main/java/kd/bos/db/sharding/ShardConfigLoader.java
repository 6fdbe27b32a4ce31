package kd.bos.db.sharding;

import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * 需要从元数据中获取的分表配置信息，以适配ORM5
 */
public interface ShardConfigLoader {
    /**
     * 加载所有
     *
     * @return 所有信息
     */
    Set<ShardingConfig> loadAll();

    /**
     * 加载单个实体
     *
     * @param entityNumber 实体信息
     * @return 实体信息
     */
    Set<ShardingConfig> load(String entityNumber);

    /**
     * 根据实体，获取主表表名
     *
     * @param entityNumber 实体信息
     * @return 主表表明
     */
    String getEntityMainTable(String entityNumber);

    /**
     * 在DB可访问时执行
     *
     * @param r  在DB可用时执行的方法
     * @param rc 上下文信息
     */
    void runWithDBAccessible(Runnable r, RequestContextInfo rc);
}
