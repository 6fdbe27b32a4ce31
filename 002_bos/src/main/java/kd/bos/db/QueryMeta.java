/*
 * Derives row metadata (column labels and Algo data types) from JDBC result set metadata, either
 * building it fresh or filling in fields whose type is still unknown. Per-field converters
 * registered with setTransFunction are applied by convertResultSet, which wraps the result set in
 * a proxy that intercepts getter calls. A QueryMeta is therefore prepared first (rowMeta and
 * converters), then used to convert each result set.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.WrapCloseResultSet;

public class QueryMeta
{
    private Map<Field, Converter> convertFunctions;
    private RowMeta rowMeta;
    /**
     * Read once at class load from the orm.decimal_auto_long system property; parseBoolean is
     * case-insensitive, so the default "True" enables the mapping.
     */
    private static final boolean DECIMAL_AUTO_LONG = Boolean.parseBoolean(System.getProperty("orm.decimal_auto_long", "True"));

    public interface Converter
    {
        Object convert(Object value);
    }

    /**
     * With qm null a new RowMeta is built; otherwise only fields typed UnknownType are filled in,
     * matched to columns by 1-based position, so the preset field order must follow the select
     * column order. Any failure, including an unknown class name, is rethrown unchecked.
     */
    static QueryMeta createOrFixQueryMeta(QueryMeta qm, ResultSet rs, DBType dbType)
    {
        try
        {
            ResultSetMetaData md = rs.getMetaData();
            if (qm == null)
            {
                int col = md.getColumnCount();
                Field[] fs = new Field[col];
                // Only for Oracle, DM, GS100 and OceanBase_Oracle: a BigDecimal column with
                // precision 19 and scale 0 is typed Long, while for example precision 19 scale 2
                // stays BigDecimal.
                if (DECIMAL_AUTO_LONG && (dbType == DBType.Oracle || dbType == DBType.DM || dbType == DBType.GS100|| dbType == DBType.OceanBase_Oracle)) {
	                for (int i = 1; i <= col; i++)
	                {
	                    String typeName = md.getColumnClassName(i);
	                    Class<?> typeCls;
	                    if ("java.math.BigDecimal".equals(typeName)
	                        && md.getPrecision(i) == 19 && md.getScale(i) == 0){ // bigint -> decimal(19,0)
	                        typeCls = Long.class;
	                    }
	                    else {
	                        typeCls = Class.forName(typeName);
	                    }
	                    // The column label is used, so an alias in the query becomes the field
	                    // name.
	                    fs[i - 1] = new Field(md.getColumnLabel(i), DataSetDataType.getDataType(typeCls));
	                }
                } else {
                	for (int i = 1; i <= col; i++)
                    {
                        String typeName = md.getColumnClassName(i);
                        Class<?> typeCls = Class.forName(typeName);
                        fs[i - 1] = new Field(md.getColumnLabel(i), DataSetDataType.getDataType(typeCls));
                    }
                }
                qm = new QueryMeta();
                qm.setRowMeta(new RowMeta(fs));
            }
            else
            {
                int i = 0;
                for (Field f : qm.rowMeta.getFields())
                {
                    i++;
                    if (f.getDataType() == DataType.UnknownType)
                    {
                        f.setDataType(DataSetDataType.getDataType(Class.forName(md.getColumnClassName(i))));
                    }
                }
            }
            return qm;
        } catch (Exception e)
        {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    public void setRowMeta(RowMeta rowMeta)
    {
        this.rowMeta = rowMeta;
    }

    /**
     * Converters are keyed by Field, so registering a second converter for an equal field replaces
     * the first.
     */
    public void setTransFunction(Field field, Converter converter)
    {
        if (convertFunctions == null)
        {
            convertFunctions = new HashMap<Field, Converter>();
        }

        convertFunctions.put(field, converter);
    }

    public RowMeta getRowMeta()
    {
        return rowMeta;
    }

    public ResultSet convertResultSet(ResultSet rs)
    {
    	// Every returned result set is a WrapCloseResultSet, whether or not converters are
    	// registered.
    	if (!(rs instanceof WrapCloseResultSet)) {
    		try {
				rs = new WrapCloseResultSet(rs, null);
			} catch (SQLException e) {
				throw SecureExceptionUtil.wrapSQLException(e);
			}
    	}
        if (convertFunctions != null)
        {
            // Both lookup maps are built once per call from rowMeta positions: a field "FID" at
            // index 0 with a converter is reachable as name "fid" and as column 1.
            Map<String, Converter> namedConverterMap = new HashMap<String, Converter>();
            Map<Integer, Converter> indexedConverterMap = new HashMap<Integer, Converter>();
            int n = rowMeta.getFieldCount();
            for (int i = 0; i < n; i++)
            {
                Field field = rowMeta.getField(i);
                Converter func = convertFunctions.get(field);
                if (func != null)
                {
                    namedConverterMap.put(field.getName().toLowerCase(), func);
                    indexedConverterMap.put(i + 1, func);
                }
            }

            ResultSet innerRS = rs;
            return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (proxy, method,
                    args) -> {
                String name = method.getName();
                // Any method whose name starts with "get" and has arguments is intercepted; a
                // String first argument is looked up case-insensitively by name, anything else is
                // cast to Integer as a column index. When a converter exists, its result is
                // returned instead of the getter's own conversion.
                if (args != null && name.startsWith("get"))
                {
                    Object column = args[0];
                    if (column instanceof String)
                    {
                        Converter converter = namedConverterMap.get(((String) column).toLowerCase());
                        if (converter != null)
                        {
                            Object value = innerRS.getObject((String) column);
                            // A Clob is read into a String first, so the converter receives text
                            // rather than a LOB handle.
                            if (value instanceof Clob){
                            	value = readClob((Clob)value);
                            }
                            return converter.convert(value);
                        }
                    }
                    else
                    {
                        Converter converter = indexedConverterMap.get((Integer) column);
                        if (converter != null)
                        {
                            Object value = innerRS.getObject((Integer) column);
                            if (value instanceof Clob){
                            	value = readClob((Clob)value);
                            }
                            return converter.convert(value);
                        }
                    }
                }
                // Calls without a converter go to the wrapped result set unchanged, and so do its
                // exceptions.
                try
                {
                    return method.invoke(innerRS, args);
                }
                catch (InvocationTargetException e)
                {
                    // Reflection wraps the target's exception in InvocationTargetException, which
                    // ResultSet methods do not declare; rethrowing the cause keeps the original
                    // SQLException instead of an UndeclaredThrowableException from the proxy.
                    throw e.getCause();
                }
            });
        }
        return rs;
    }

    /**
     * Reads the whole character stream in 12-char chunks until read returns -1; the reader is
     * closed by try-with-resources, and an empty Clob yields "".
     */
    private String readClob(Clob clob) throws SQLException, IOException {
    	StringBuilder sb = new StringBuilder();
        try (Reader reader = clob.getCharacterStream()) {
            char[] buf = new char[12];
            int size;
            while ((size = reader.read(buf)) != -1) {
                sb.append(buf, 0, size);
            }
        }
        return sb.toString();
    }
}
