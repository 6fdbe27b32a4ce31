/*
 * Sharding status values; from maps an empty or single-space string and any non-string, null
 * included, to sharding_none, and any other string to the constant of exactly that name.
 */
package kd.bos.db.sharding;

/**
 * 分库状态的枚举值
 * 
 */
public enum ShardingStatusEnum {
    sharding_none,//无分库
    uninitialized,//未初始化
    initializing,//初始化中
    ready;//准备就绪
    
    public static ShardingStatusEnum from(Object value) {
        if (value instanceof String) {
            String ss = (String) value;
            if (ss.length() == 0 || " ".equals(ss)) {
                return sharding_none;
            }
            // valueOf is case-sensitive: "ready" works, while "READY" throws
            // IllegalArgumentException.
            return ShardingStatusEnum.valueOf((String) value);
        }
        return sharding_none;
    }

}
