/*
 * Wraps one bind value with an optional name and a java.sql.Types code, and writes it into a
 * PreparedStatement at a given index. The main constructor checks or converts the value against
 * the declared type. Strings are parsed into the matching number or boolean, other values must
 * have one of the listed exact classes, and any failure surfaces as a KDException. The value- and
 * class-based constructors always resolve to Types.OTHER and so skip all conversion. getValue
 * gives Booleans out as "1" or "0", and setValue passes that form to the setter chosen by
 * configuration.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import kd.bos.bundle.Resources;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.DelegateStatement;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.parameter.ParameterFillerFactory;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * <pre>
 * sql参数对象,
 * 一个SQL语句以?占位, 能有多少个 ?, 就能有多少个SqlParameter，要求完全对应。
 * 一个SQL参数对象包含参数名, 类型, 值。
 * </pre>
 */
@SdkPublic
public class SqlParameter implements SelfSetParameter {

	private static final long serialVersionUID = 469460344798827280L;

	private static Log logger = LogFactory.getLog(SqlParameter.class);

	/** sql 参数类型:字符串 */
	@SdkInternal
	public static final int type_string = java.sql.Types.VARCHAR;

	/** sql 参数类型:布尔 */
	@SdkInternal
	public static final int type_boolean = java.sql.Types.BOOLEAN;

	/** sql 参数类型:字节 */
	@SdkInternal
	public static final int type_byte = java.sql.Types.TINYINT;

	/** sql 参数类型:SHORT */
	@SdkInternal
	public static final int type_short = java.sql.Types.SMALLINT;

	/** sql 参数类型:INT */
	@SdkInternal
	public static final int type_int = java.sql.Types.INTEGER;

	/** sql 参数类型:LONG */
	@SdkInternal
	public static final int type_long = java.sql.Types.BIGINT;

	/** sql 参数类型:BigDecimal */
	@SdkInternal
	public static final int type_decimal = java.sql.Types.DECIMAL;

	/** sql 参数类型:Timestamp */
	@SdkInternal
	public static final int type_timestamp = java.sql.Types.TIMESTAMP;

	/** sql 参数类型:Object */
	@SdkInternal
	public static final int type_other = java.sql.Types.OTHER;

	/** sql 参数名 */
	private String name;

	/**
	 * <pre>
	 * 参数类型, NULL,
	 *             INTEGER,
	 *             BIGINT,
	 *             FLOAT, DOUBLE, DECIMAL, NUMERIC,
	 *             CHAR, VARCHAR,
	 *             TIME, DATE, TIMESTAMP,
	 *             BINARY, VARBINARY,
	 *             ARRAY, LONGVARCHAR, BLOB, CLOB
	 * </pre>
	 */
	private int dbType = Types.OTHER;

	/** sql Parameter's value */
	private Object value;

	/**
	 * 用默认值构建一个空对象
	 */
	@SdkInternal
	public SqlParameter() {
	}

	/**
	 * Object value , 根据value的类型来设定SQL参数类型
	 *
	 * @param value 参数实例
	 */
	@SdkInternal
	public SqlParameter(Object value) {
		// getType ignores its argument, so the value is stored as is with Types.OTHER.
		this(getType((value == null) ? null : value.getClass()), value);
	}

	/**
	 * 指定参数是什么数据类型，value必须与此类相匹配.<br />
	 *
	 * @param clsType 参数类型，通过Java类型的Class定义 ,而不是sql类型
	 * @param value   参数值
	 */
	@SdkInternal
	public SqlParameter(Class<?> clsType, Object value) {
		this(getType(clsType), value);
	}

	/**
	 * 参数是什么数据类型，value必须与此类相匹配.<br/>
	 *
	 * @param columnType 根据sql类型{@link Types} ,而不是java类型
	 * @param value      参数值, 注意其值类型必须与columnType的值相匹配
	 */
	@SdkInternal
	public SqlParameter(int columnType, Object value) {
		this(null, columnType, value);
	}

	/**
	 * 构造方法 ,指定参数名, 类型, 值
	 *
	 * @param name 参数名
	 * @param columnType sql类型{@link Types} , 而不是java类型
	 * @param value 参数值, 注意其值类型必须与columnType的值相匹配.
	 */
	public SqlParameter(String name, int columnType, Object value) {

		this.name = name;
		this.dbType = columnType;

		try {
			// Types not listed, such as OTHER, VARCHAR or TIMESTAMP, keep the value unchanged with
			// no check.
			switch (columnType) {
				case Types.BOOLEAN:
				case Types.BIT:
					// A string is true when it is "1" or equals "true" ignoring case; anything
					// else, such as "yes", gives false.
					if (value instanceof String)
						value = (("1".equals((String) value)) || (Boolean.parseBoolean((String) value)));
					else
						matchValueType(name, "boolean", value, Boolean.TYPE, Boolean.class);
					break;

				case Types.TINYINT:
					if (value instanceof String)
						value = Byte.valueOf((String) value);
					else
						matchValueType(name, "byte", value, Byte.TYPE, Byte.class);
					break;

				case Types.INTEGER:
					// Short values pass as they are, without being widened to Integer.
					if (value instanceof String)
						value = Integer.valueOf((String) value);
					else
						matchValueType(name, "integer", value, Short.TYPE, Short.class, Integer.TYPE, Integer.class);
					break;

				case Types.SMALLINT:
					if (value instanceof String)
						value = Short.valueOf((String) value);
					else
						matchValueType(name, "short", value, Short.TYPE, Short.class);
					break;

				case Types.REAL:
				case Types.FLOAT:
					// Integer and Long values pass the check but are not converted to Float.
					if (value instanceof String)
						value = Float.valueOf((String) value);
					else
						matchValueType(name, "float", value, Float.TYPE, Float.class, Integer.TYPE, Integer.class,
								Long.TYPE, Long.class);
					break;

				case Types.BIGINT:
					// A BigDecimal is truncated, so 12.9 becomes 12, while the string "12.9" fails
					// to parse and ends in a KDException.
					if (value instanceof String)
						value = Long.valueOf((String) value);
					else if (value instanceof BigDecimal)
						value = Long.valueOf(((BigDecimal) value).longValue());
					else
						matchValueType(name, "bigint", value, Long.TYPE, Long.class, Integer.TYPE, Integer.class);
					break;

				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.DOUBLE:
					if (value instanceof String) {
						// Strings for NUMERIC and DECIMAL are parsed as BigDecimal, so no digit is
						// lost; strings for DOUBLE are parsed as Double.
						value = columnType == Types.DOUBLE ? Double.valueOf((String) value) : new BigDecimal((String) value);
					} else {
						matchValueType(name, "double", value, Float.TYPE, Float.class, Integer.TYPE, Integer.class,
								Long.TYPE, Long.class, Double.TYPE, Double.class, BigDecimal.class);
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			// Wraps parse errors such as NumberFormatException and the IllegalArgumentException
			// from matchValueType; the message carries name, type code and the original value.
			throw new KDException(BosErrorCode.paramError,
					"SqlParameter init error, columnName:" + name + ", columnType:" + columnType + ", columnValue:"
							+ value + ".", e);
		}
		// Reached only after the checks pass.
		this.value = value;
	}


	/**
	 * Compares classes exactly, so subclasses do not match and an Integer offered for "short" is
	 * rejected; null always passes.
	 */
	private static void matchValueType(String name, String tag, Object value, Class<?>... matchClasses){
		if(value == null)
			return;
		Class<?> cls = value.getClass();
		boolean matched = false;
		for(int i=0; i<matchClasses.length; i++){
			if(cls == matchClasses[i]){
				matched = true;
				break;
			}
		}
		if(!matched){
			String tipName = name == null ? "" : name;
			// Names the expected tag, the value and its class; the exception is logged before
			// being thrown.
			String msg = tipName + Resources.get("bos-dbengine", "SqlParameter_0", "要求参数类型%1$s, 实际传入值：%2$s type=%3$s",
					new Object[] { tag, value, cls});
			IllegalArgumentException e = new IllegalArgumentException(msg);
			logger.error(e);
			throw e;
		}
	}
	/**
	 * 类型转换，当前统一返回 {@link Types#OTHER}
	 *
	 * @param tClass 数据库表对应类
	 * @return sql类型 {@link Types#OTHER}
	 */
	private static int getType(Class<?> tClass) {
		// Every call yields Types.OTHER, whatever the class.
		return Types.OTHER;
	}

	// get & set

	public void setName(String name) {
		this.name = name;
	}

	public void setDbType(int dbType) {
		// Changes only the type code; the current value is not converted to match it.
		this.dbType = dbType;
	}

	public void setValue(Object value) {
		// Skips the conversion and checks done by the constructor.
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getDbType() {
		return this.dbType;
	}

	@Override
	public Object getValue() {
		// BOOLEAN and BIT parameters therefore reach the driver as the strings "1" and "0".
		if (this.value instanceof Boolean) {
			return ((Boolean) this.value).booleanValue() ? "1" : "0";
		}
		return this.value;
	}


	@Override
	public String toString() {
		return String.valueOf(value);
	}

	/**
	 * 向PreparedStatement注入参数
	 * @param ps PreparedStatement
	 * @param paramIndex 参数索引
	 * @throws SQLException SQLException问题
	 */
	@Override
	@SdkInternal
	public void setValue(PreparedStatement ps, int paramIndex) throws SQLException {
		// With the openGauss filler enabled, the database type comes from the wrapping connection
		// for a DelegateStatement, otherwise from the current ConnectionProvider holder; when no
		// type is found a KDException is thrown.
		if (XDBConfig.paramUseOpenGaussFiller()) {
			kd.bos.xdb.datasource.DBType type = null;
			if (ps instanceof DelegateStatement) {
				DelegateStatement statement = (DelegateStatement) ps;
				DelegateConnection delegateConnection = (DelegateConnection) statement.getConnection();
				type = delegateConnection.getDBType();
			} else {
				type = ConnectionProvider.get().getConnectionHolder().getDBType();
			}
			if (type == null)
				throw new KDException(BosErrorCode.parse,
						"SqlParameter setValue Error , Illegal statement: " + ps.getClass());
			ParameterFillerFactory.get(type).set(ps, this.getValue(), paramIndex, this.dbType);
		} else {
			// Otherwise ParameterSetter binds the value using the stored type code.
			ParameterSetter.set(ps, this.getValue(), paramIndex, this.dbType);
		}
	}

}
