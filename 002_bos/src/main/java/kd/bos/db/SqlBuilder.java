/*
 * Collects SQL fragments and their bind values as an ordered list of segments, and turns IN
 * conditions into concrete SQL only when a connection is at hand. append stores a fragment with
 * its values as given, while appendIn stores a field and a value array whose IN clause is left
 * open. genSQLObject renders each segment in order. For each IN list it picks inline placeholders,
 * a database table-valued parameter or a temporary table filled with the values, and only then
 * collects parameters from the rewritten segments. Temporary tables created on the way go to the
 * returned SqlObject through its release list; genSQLObject closes them itself only when rendering
 * fails.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.bos.db.pktemptable.PKTempTableHint;
import kd.bos.db.pktemptable.PKTempTableHints;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.AbstractPKTempTable;
import kd.bos.db.pktemptable.service.PKTempTableServiceFactory;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * <pre>
 * SQL构建辅助类，与SqlObject相似，不同点在于：
 * 1、可以添加 in(?), 表达式
 * 2、延迟决策生成sql
 * </pre>
 */
@SdkPublic
public class SqlBuilder {
    private static final Log log = LogFactory.getLog(SqlBuilder.class);
    /**
     * Segments in append order; placeholder order in the rendered SQL follows this order, and
     * getSQLParams relies on it to line up bind values.
     */
    private List<Seg> segs = new ArrayList<>();


    /**
     * 追加条件
     *
     * @param sqlPart sql 表达式，可以包含占位符（?）
     * @param params  sql没有关键字IN，使用appendIn追加
     */
    public SqlBuilder append(String sqlPart, List<Object> params) {
        // An empty list yields a segment with no parameters; a null list throws
        // NullPointerException here.
        return append(sqlPart, params.toArray(new Object[0]));
    }

    /**
     * 追加条件
     *
     * @param sqlPart sql 表达式，可以包含占位符（?）
     * @param params  sql没有关键字IN，使用appendIn追加
     */
    public SqlBuilder append(String sqlPart, Object... params) {
        Seg seg = new Seg();
        seg.sqlPart = sqlPart;
        // The array is kept as given, not copied, so changes made to it before generation show up
        // in the bound values.
        seg.params = params;
        segs.add(seg);
        return this;
    }

    /**
     * 追加IN参数条件
     *
     * @param field    in之前的字段
     */
    public SqlBuilder appendIn(String field, List<Object> inValues) {
        return appendIn(field, inValues.toArray(new Object[0]));
    }

    /**
     * 追加IN参数条件
     *
     * @param field    in之前的字段
     */
    public SqlBuilder appendIn(String field, Object[] inValues) {
        Seg seg = new Seg();
        // The IN clause itself is not written yet; Seg.gen chooses its form later from the
        // connection's database type and the number of values.
        seg.isIn = true;
        if (StringUtils.isEmpty(field)) {
            seg.sqlPart = "";
        } else {
            // The leading space keeps genSQLObject from inserting another one; an empty field
            // leaves sqlPart empty until gen appends the IN clause.
            seg.sqlPart = " " + field;
        }
        seg.params = inValues;
        segs.add(seg);
        return this;
    }

    @SdkInternal
    SqlObject genSQLObject(DelegateConnection con) {
        StringBuilder sb = new StringBuilder();
        List<AutoCloseable> tempTableReleaseList = new ArrayList<>(segs.size());
        try {
            for (Seg seg : segs) {
                // gen rewrites sqlPart and params of IN segments in place and marks them
                // generated, so a second genSQLObject call reuses that text without creating new
                // temporary tables.
                seg.gen(con, tempTableReleaseList);
                // Segments are joined by one space, added only when a part lacks a leading one:
                // "where" followed by " fid IN (?,?)" gives " where fid IN (?,?)".
                if (seg.sqlPart.charAt(0) != ' ')
                    sb.append(' ');
                sb.append(seg.sqlPart);
            }
        } catch (RuntimeException e) {
            // The temp tables made so far reach no caller, so they are closed here.
            for (AutoCloseable tempTable : tempTableReleaseList) {
                try {
                    tempTable.close();
                } catch (Exception closeError) {
                    e.addSuppressed(closeError);
                }
            }
            throw e;
        }
        // Parameters are read only after every segment is generated, because gen may clear params
        // (temporary table) or wrap them in a one-element array (Oracle and DM).
        SqlParameter[] ps = this.getSQLParams(con.getDBType());
        return new SqlObject(sb.toString(), ps, tempTableReleaseList);
    }

    private SqlParameter[] getSQLParams(kd.bos.xdb.datasource.DBType dbType) {
        List<SqlParameter> list = new ArrayList<>();
        for (Seg seg : segs) {
            Object[] ps = seg.params;
            if (ps != null && ps.length > 0) {
                // isToTemp is checked again on the rewritten params; when it holds and the
                // database accepts array parameters, the whole IN list becomes one array-valued
                // parameter instead of one per value.
                if (seg.isIn && seg.isToTemp() && TableVariableUtil.allowSetTableVariableParams(dbType)) {
                    SqlParameter p = new SqlParameter(ps);
                    if (ps[0] instanceof String) {
                        p.setDbType(java.sql.Types.VARCHAR);
                        Set<String> set;
                        // The first element decides the type for all; a String[] is bound as
                        // given, while any other array is converted with toString and
                        // de-duplicated, so ["a","b","a"] gives two values in HashSet order.
                        if (!(ps instanceof String[])) {
                            set = new HashSet<>(500);
                            for (int i = 0; i < ps.length; i++) {
                                set.add(ps[i].toString());
                            }
                            p.setValue(set.toArray(new String[set.size()]));
                        }
                    } else {
                        // Numbers are parsed through their string form into Long and
                        // de-duplicated, so Integer 5 and Long 5 collapse into one BIGINT entry.
                        Set<Long> set = new HashSet<>(500);
                        p.setDbType(java.sql.Types.BIGINT);
                        for (int i = 0; i < ps.length; i++) {
                            set.add(Long.parseLong(ps[i].toString()));
                        }
                        p.setValue(set.toArray(new Long[set.size()]));
                    }
                    list.add(p);
                } else {
                    // Plain segments and inline IN lists bind one parameter per value, in array
                    // order.
                    for (Object p : ps) {
                        SqlParameter sp = new SqlParameter(p);
                        list.add(sp);
                    }
                }
            }
        }
        return list.toArray(new SqlParameter[0]);
    }

    /**
     * 追加其他SQL
     */
    public SqlBuilder appendSqlBuilder(SqlBuilder sqlBuilder) {
        if (sqlBuilder != null) {
            // The other builder's Seg objects are added by reference, so generating either builder
            // updates those segments for both.
            segs.addAll(sqlBuilder.getSegs());
        }
        return this;
    }

    boolean isUseTempTable() {
        for (Seg seg : segs) {
            // isToTemp can throw here when the huge-IN option is on and a list is empty or too
            // long.
            if (seg.isIn && seg.isToTemp())
                return true;
        }
        return false;
    }

    private List<Seg> getSegs() {
        return segs;
    }

    private List<Object> getParams() {
        // Raw values used only by toString; after gen has used a temporary table for a segment,
        // that segment contributes nothing.
        List<Object> list = new ArrayList<>();
        for (Seg seg : segs) {
            Object[] ps = seg.params;
            if (ps != null) {
                for (Object p : ps) {
                    list.add(p);
                }
            }
        }
        return list;
    }

    String getMockSQL() {
        // Unrendered IN segments appear as IN(?) no matter how many values they hold.
        StringBuilder sb = new StringBuilder();
        for (Seg seg : segs) {
            String mockSql = seg.mockSQL();
            if (mockSql.charAt(0) != ' ')
                sb.append(' ');
            sb.append(mockSql);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return this.getMockSQL() + "\n" + this.getParams();
    }

    public boolean isEmpty() {
        return segs.isEmpty();
    }

    private class Seg {
        private boolean isIn;
        /**
         * Set once gen has rewritten an IN segment, so the rewrite runs at most once per segment.
         */
        private boolean isInGenned;
        private String sqlPart;
        private Object[] params;

        void gen(DelegateConnection con, List<AutoCloseable> tempTableReleaseList) {
            if (!isIn || isInGenned)
                return;
            StringBuilder stringBuilder;
            // The table-value or temporary-table path needs a qualifying list and either temporary
            // tables allowed in this thread or table values supported by the database type;
            // otherwise each value gets its own placeholder.
            if (this.isToTemp() && (ThreadReadWriteContext.isAllowUseTempTable() || TableVariableUtil.allowUseTableVariable(con.getDBType()))) {
                DBRoute dbRoute = DBRoute.of(con.getRouteKey());
                if (TableVariableUtil.allowUseTableVariable(con.getDBType())) {
                    // Oracle and DM bind the whole list as one parameter: params becomes a
                    // one-element array wrapping the original values, which getSQLParams later
                    // binds as a single value.
                    if (con.getDBType() == kd.bos.xdb.datasource.DBType.oracle) {
                        sqlPart += " IN (SELECT COLUMN_VALUE FROM UDT_INTTABLE(?))";
                        params = new Object[]{this.params};
                    } else if (TableVariableUtil.isDMDbType(con.getDBType())) {
                        sqlPart += " IN (SELECT TV.COLUMN_VALUE FROM UDT_INTTABLE(?) as TV)";
                        params = new Object[]{this.params};
                    } else if (this.params[0] instanceof String && TableVariableUtil.enableStringMaxSize(this.params.length)) {
                        this.sqlPart += " IN (SELECT FID FROM UDT_VARCHARTABLE(?)) ";
                    } else if (this.params[0] instanceof Integer || this.params[0] instanceof Long) {
                        this.sqlPart += " IN (SELECT FID FROM UDT_INTTABLE(?)) ";
                    } else {
                        useTempTable(dbRoute, tempTableReleaseList);
                    }
                } else {
                    useTempTable(dbRoute, tempTableReleaseList);
                }
            } else {
                // Inline form: field " fid" with three values gives " fid IN (?,?,?)".
                stringBuilder = new StringBuilder(sqlPart);
                stringBuilder.append(" IN (");
                for (int i = 0; i < params.length; i++) {
                    if (i == 0) {
                        stringBuilder.append('?');
                    } else {
                        stringBuilder.append(",?");
                    }
                }
                stringBuilder.append(')');

                sqlPart = stringBuilder.toString();
            }
            isInGenned = true;
        }

        /**
         * Fills a temporary table with the values and points the IN clause at it; on success
         * params is cleared so this segment binds no values.
         */
        void useTempTable(DBRoute dbRoute, List<AutoCloseable> tempTableReleaseList) {
            if (PKTempTableConfig.isNewVersion()) {
                final AbstractPKTempTable tempTable;
                if (this.params[0] instanceof String) {
                    // The longest string decides whether a hint carrying that length is open while
                    // the table is created; non-string elements are not measured.
                    int maxStringLength = 0;
                    for (Object param : this.params) {
                        if (param instanceof String) {
                            maxStringLength = Math.max(((String) param).length(), maxStringLength);
                        }
                    }
                    if (maxStringLength > PKTempTableConfig.getConfigurationBigStringLength()) {
                        try (final PKTempTableHint ignored = PKTempTableHints.newHint(maxStringLength)) {
                            tempTable = PKTempTableServiceFactory.getService(dbRoute).createPKBigString(true);
                        }
                    } else {
                        tempTable = PKTempTableServiceFactory.getService(dbRoute).createPKBigString(true);
                    }
                    tempTable.insert(Arrays.asList(this.params));
                } else {
                    tempTable = PKTempTableServiceFactory.getService(dbRoute).createPKLong(true);
                    tempTable.insert(Arrays.asList(this.params));
                }
                // A table reused within a transaction may hold rows from earlier uses, so the
                // clause filters on this insert's version.
                if (tempTable.isReuseInTx()) {
                    this.sqlPart += " IN (SELECT FID FROM " + tempTable.getName() + " WHERE " + tempTable.getVersionFieldName() + " = " + tempTable.getVersion() + ")";
                } else {
                    this.sqlPart += " IN (SELECT FID FROM " + tempTable.getName() + ")";
                }
                // Registered so genSQLObject can close it on failure or hand it to the SqlObject.
                tempTableReleaseList.add(tempTable);
            } else {
                try (TXHandle ignored = TX.required("ensure_with_tx")) {
                    PKTempTable tempTable;
                    if (this.params[0] instanceof String) {
                        tempTable = PKTempTable.createPKBigString(dbRoute);
                        tempTable.insert(Arrays.asList(this.params));
                    } else {
                        tempTable = PKTempTable.createPKLong(dbRoute);
                        tempTable.insert(Arrays.asList(this.params));
                    }
                    this.sqlPart += " IN (SELECT FID FROM " + tempTable.getTable() + ")";
                    tempTableReleaseList.add(tempTable);
                } catch (RuntimeException e) {
                    // A read-only error is logged and not rethrown: the values are bound inline
                    // instead, one placeholder each. Any other runtime error propagates.
                    if (PKTempTableUtil.isReadOnlyException(e)) {
                        SqlBuilder.log.error("create tempTable error:", e);
                        this.sqlPart += " IN (" + String.join(",", Collections.nCopies(this.params.length, "?")) + ")";
                        // Returning skips the clearing of params below, so getSQLParams still
                        // binds the values.
                        return;
                    } else throw e;
                }
            }
            this.params = null;
        }

        /**
         * With the huge-IN option off this is always false. With it on, a null or empty list or
         * one longer than inMaxSize throws; otherwise true only when HugeInConfig4DB.isToTemp
         * accepts the count and the first value is Long, Integer or String.
         */
        boolean isToTemp() {
            if (HugeInConfig4DB.isEnableOpt()) {
                if (params == null || params.length == 0)
                    throw new KDException(BosErrorCode.nullError, "in query params can not be null or empty." + SqlBuilder.this.getMockSQL());
                int length = params.length;
                int maxSize = HugeInConfig4DB.inMaxSize();
                if (length > maxSize) {
                    throw new KDException(BosErrorCode.bOS, "in query params length over the maximum:" + length + ">" + maxSize);
                }
                Object param = params[0];
                return HugeInConfig4DB.isToTemp(params.length) && (param instanceof Long || param instanceof Integer || param instanceof String);
            }
            return false;
        }

        @Override
        public String toString() {
            if (isIn && !isInGenned) {
                return this.mockSQL();
            }
            return sqlPart;
        }

        private String mockSQL() {
            if (isIn) {
                return sqlPart + " IN(?) ";
            }
            return sqlPart;
        }

    }

}
