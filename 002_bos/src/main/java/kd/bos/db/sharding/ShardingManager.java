package kd.bos.db.sharding;

/**
 * sharding runtime config manager
 */
public interface ShardingManager {
	/**
	 * Returns the process-wide singleton. setupXDB creates the config provider and SQL cache
	 * factory, so it must run before loadShardingConfigs or any reload.
	 */
	public static ShardingManager get() {
		return ShardingManagerImpl.INSTANCE;
	}
    /**
     * 初始化分库环境
     * @param queryFetchSize
     */
    public void setupXDB(int queryFetchSize);
    /**
     * 加载分库配置
     *
     * @param forceReload    是否强制重新加载
     * @return 加载配置的数量
     */
    public int loadShardingConfigs(boolean forceReload);

    /**
     * 通知重新加载分库配置
     *
     * @param entityName 单实体
     */
    public void notifyReloadShardingConfig(String entityName);

    /**
     * 一键打开关闭表读写权限
     *
     * @param tableName  表名
     * @param enable     true-打开可读写false-关闭可读写
     * @return 打开关闭的tablename
     */
    public String notifyLimitTableRW(String tableName, boolean enable);

    /**
     * 一键打开关闭数据同步任务
     *
     * @param paused
     * @param tableName  表名
     */
    public void notifyLimitTaskPaused(boolean paused, String tableName);
}
