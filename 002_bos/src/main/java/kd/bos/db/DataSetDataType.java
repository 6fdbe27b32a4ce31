/*
 * Maps Java classes to algo DataType values for data sets. A first static block initializes the
 * algorithm module, and a second block then fills a fixed class-to-type map, since static
 * initializers run in textual order. getDataType() looks a class up, walks its superclasses, and
 * falls back to StringType.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.util.AlgoSystemInit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 获取基础数据类型（包含基本数据类型和包装类）转换为DataType的工具
 */
public class DataSetDataType {

    static {
        /** 在注册类型映射之前先初始化算法模块 */
        AlgoSystemInit.init();
    }

    /**
     * java类型和DataType的对应关系
     */
    private static Map<Class<?>, DataType> baseDataTypeMap;

    private static final Log log = LogFactory.getLog("DB");

    static {
        baseDataTypeMap = new HashMap<Class<?>, DataType>();
        try {
            baseDataTypeMap.put(int.class, DataType.IntegerType);
            baseDataTypeMap.put(Integer.class, DataType.IntegerType);
            baseDataTypeMap.put(Clob.class, DataType.StringType);
            baseDataTypeMap.put(Blob.class, DataType.AnyType);
            baseDataTypeMap.put(long.class, DataType.LongType);
            baseDataTypeMap.put(Long.class, DataType.LongType);
            baseDataTypeMap.put(byte[].class, DataType.AnyType);
            baseDataTypeMap.put(boolean.class, DataType.BooleanType);
            baseDataTypeMap.put(Boolean.class, DataType.BooleanType);
            baseDataTypeMap.put(String.class, DataType.StringType);

            baseDataTypeMap.put(int.class, DataType.IntegerType);
            baseDataTypeMap.put(Integer.class, DataType.IntegerType);
            baseDataTypeMap.put(long.class, DataType.LongType);
            baseDataTypeMap.put(Long.class, DataType.LongType);
            baseDataTypeMap.put(double.class, DataType.DoubleType);
            baseDataTypeMap.put(Double.class, DataType.DoubleType);
            baseDataTypeMap.put(BigDecimal.class, DataType.BigDecimalType);
            baseDataTypeMap.put(BigInteger.class, DataType.BigDecimalType);
            // 其余 Number 子类统一按 BigDecimal 处理
            baseDataTypeMap.put(Number.class, DataType.BigDecimalType);

            baseDataTypeMap.put(Date.class, DataType.TimestampType);
            baseDataTypeMap.put(java.sql.Date.class, DataType.TimestampType);
            baseDataTypeMap.put(Timestamp.class, DataType.TimestampType);
        } catch (RuntimeException ex) {
            log.error("Load DataSetDataType class error,msg: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Worked cases: Integer hits the map directly; AtomicLong misses, then its superclass Number
     * gives BigDecimalType; a driver's Clob implementation is caught by the isAssignableFrom
     * check. cls must be non-null.
     */
    public static DataType getDataType(Class<?> cls) {
        do {
            DataType dt = baseDataTypeMap.get(cls);
            if (dt != null)
                return dt;
            if (Blob.class.isAssignableFrom(cls))
                return DataType.AnyType;
            if (Clob.class.isAssignableFrom(cls))
                return DataType.StringType;
            // Unmapped primitives such as short.class, and interfaces, have no superclass, so the
            // loop ends after one pass and StringType is returned; ordinary classes reach Object,
            // which is not mapped.
            cls = cls.getSuperclass();
        } while (cls != null);
        return DataType.StringType;
    }
}
