/*
 * Decides whether a plain SELECT should run in an implicit transaction context. needEnableImplicit
 * parses the SQL with the MySQL dialect and runs the visitor over the first statement. The visitor
 * inspects only the first query block it meets and clears the implicit flag for small row limits
 * or certain aggregates.
 */
package kd.bos.db.sql.visitor;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;
import com.alibaba.druid.util.JdbcConstants;

import java.util.List;

import kd.bos.xdb.ext.KSQL;

/**
 * 自动适配支持读写分离的SQL查询的读写事务上下文。
 * 外层查询带有不超过topCount的top，或者选择了count/sum/avg/min/max聚合时，不设置为隐式事务。
 */
public class TXImplicitDecisionVisitor extends MySqlASTVisitorAdapter {
    /**
     * Starts true; only visit may clear it, and nothing sets it back.
     */
    private boolean implicit = true;

    private long selectFieldCount;
    private long topCount;

    /**
     * Guards visit so that nested query blocks met later in the traversal cannot change the
     * decision.
     */
    private boolean visitOnce = true;

    public TXImplicitDecisionVisitor(long selectFieldCount, long topCount) {
        this.selectFieldCount = selectFieldCount;
        this.topCount = topCount;
    }

    public static boolean needEnableImplicit(String sql, long selectFieldCount, long topCount) {
        // 非select的ksql直接过滤掉
        if (KSQL.isDialect(sql)) {
            return false;
        }
        // Only the first statement of a multi-statement string is judged, and any non-SELECT
        // statement gives false.
        SQLStatement sqlStatement = SQLUtils.parseStatements(sql, JdbcConstants.MYSQL).get(0);
        if (sqlStatement instanceof SQLSelectStatement) {
            TXImplicitDecisionVisitor implicitAdjustmentVisitor = new TXImplicitDecisionVisitor(selectFieldCount, topCount);
            sqlStatement.accept(implicitAdjustmentVisitor);
            return implicitAdjustmentVisitor.isImplicit();
        }
        return false;
    }

    @Override
    public boolean visit(MySqlSelectQueryBlock x) {
        // 只处理外层select list和top，
        // 不处理子查询的情况
        if (visitOnce) {
            visitOnce = false;
            SQLLimit top = x.getLimit();
            // When a LIMIT is present, the aggregate check is skipped. Example: with topCount 100,
            // LIMIT 10 clears implicit and LIMIT 500 keeps it true. A non-integer row count, such
            // as a parameter, also keeps it true.
            if (top != null) {
                SQLExpr rowCount = top.getRowCount();
                if (rowCount instanceof SQLIntegerExpr) {
                    Number number = ((SQLIntegerExpr)rowCount).getNumber();
                    if (number instanceof Long && number.longValue() <= topCount
                            || number instanceof Integer && number.intValue() <= topCount
                            || number.longValue() <= topCount) {
                        implicit = false;
                    }
                }
                return true;
            }
            List<SQLSelectItem> selectList = x.getSelectList();
            for (SQLSelectItem selectItem : selectList) {
                SQLExpr selectItemExpr = selectItem.getExpr();
                if (selectItemExpr instanceof SQLAggregateExpr) {
                    SQLAggregateExpr sqlAggregateExpr = (SQLAggregateExpr)selectItemExpr;
                    String methodName = sqlAggregateExpr.getMethodName();
                    // Method names match without regard to case, and the first such aggregate in
                    // the select list ends the scan.
                    if ("count".equalsIgnoreCase(methodName)
                            || "sum".equalsIgnoreCase(methodName)
                            || "avg".equalsIgnoreCase(methodName)
                            || "min".equalsIgnoreCase(methodName)
                            || "max".equalsIgnoreCase(methodName)) {
                        implicit = false;
                        return true;
                    }
                }
            }
            return true;
        }
        return true;
    }

    public boolean isImplicit() {
        return implicit;
    }

}
