package kd.bos.db.sql.visitor;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import kd.bos.db.archive.DBArchiveManager;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * Rewrites table references in a parsed SQL tree to their archive logic tables.
 */
public class LogicArchiveTableVisitor extends SQLASTVisitorAdapter {
    private final String tableSuffix;

    public LogicArchiveTableVisitor(String tableSuffix) {
        this.tableSuffix = tableSuffix;
    }

    /**
     * Example: with suffix "_x", table t_a is looked up as t_a_x. When an archive config exists,
     * the reference becomes its logic table; otherwise it is left alone. Returning true keeps
     * visiting nested nodes.
     */
    public boolean visit(SQLExprTableSource x) {
        if (x.getName() == null) {
            return true;
        }
        String tableName = x.getName().getSimpleName() + tableSuffix;
        ArchiveConfig config = DBArchiveManager.get().getArchiveConfigProvider().getConfig(tableName);
        if (config != null) {
            x.setExpr(config.getLogicTable());
        }
        return true;
    }
}
