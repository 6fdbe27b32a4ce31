/*
 * Decides, statement by statement, whether a PostgreSQL-family connection that is not in an
 * explicit transaction should run with auto-commit off. It asks TXImplicitDecisionVisitor for a
 * verdict and caches the verdict per thread. Each positive verdict adds an ImplicitObject
 * reference for the connection, and release removes it again. After every decision, setImplicitTX
 * looks at the references held by the connection's context and sets both the context's implicit
 * flag and the connection's auto-commit to match. Connections of other database types only get the
 * implicit flag, chosen from their context tag.
 */
package kd.bos.db.tx;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.db.sql.visitor.TXImplicitDecisionVisitor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.util.LRUCacheMap;

/**
 * Tracks the open implicit-transaction references of one context. While it holds one, a PG-family
 * connection outside an explicit transaction runs with auto-commit off.
 */
public class TXImplicitObject {
    private static final Log log = LogFactory.getLog(TXImplicitObject.class.getName());

    //开关控制
    public static boolean PGDecreaseImplicitTXEnable = ConfigurationUtil.getBoolean("db.tx.pg.implicitEnable", true);
    /**
     * selectFieldCount and topCount are passed to needEnableImplicit on every decision, and the
     * static block replaces them whenever configuration changes.
     */
    private static long selectFieldCount = 5L;
    private static long topCount = 5000L;

    /**
     * Statements longer than this many characters are parsed on every call and never cached.
     */
    private static int cacheSqlLen = 4096;

    /**
     * Holds one entry per positive decision, so the same connection can appear several times;
     * enableImplicit stays true until every entry for it has been released.
     */
    private List<TXImplicitObject.ImplicitObject> implicitReferenceList = new ArrayList();

    static {
        //动态开关控制  暂时没有每个连接都加监听，这里的监听是全部连接都会触发
        ConfigurationUtil.observeLong("db.tx.pg.implicitSelectFieldCount", selectFieldCount, (value) -> {
            selectFieldCount = value;
        });

        ConfigurationUtil.observeLong("db.tx.pg.implicitTopCount", topCount, (value) -> {
            topCount = value;
        });

        ConfigurationUtil.observeInteger("db.tx.pg.implicitCacheSqlLen", cacheSqlLen, (value) -> {
            cacheSqlLen = value;
        });
    }

    //连接是否存在隐式事务引用
    public boolean enableImplicit(DelegateConnection con) {
        // Matches by identity, so only the exact DelegateConnection instance that was registered
        // counts.
        return this.implicitReferenceList.stream().anyMatch(object -> object.connection == con);
    }

    //根据sql判断是否需要开启隐式事务
    public TXImplicitObject.ImplicitObject handleImplicitTransaction(final String sql, final DelegateConnection con) {
        if(enablePGDecreaseImplicitTX(con)){
            try {
                boolean implicitStateEnable;
                //超长sql不缓存判断结果
                if (sql.length() > cacheSqlLen) {
                    implicitStateEnable = TXImplicitDecisionVisitor.needEnableImplicit(sql, selectFieldCount, topCount);
                } else {
                    // The cache is per thread and keyed by the exact SQL text, so statements that
                    // differ only in whitespace are cached separately.
                    Boolean enableEntity = sqlCacheCtx.get().get(sql);
                    if (enableEntity == null) {
                        enableEntity = TXImplicitDecisionVisitor.needEnableImplicit(sql, selectFieldCount, topCount);
                        sqlCacheCtx.get().put(sql, enableEntity);
                    }
                    implicitStateEnable = enableEntity.booleanValue();
                }
                if (implicitStateEnable) {
                    TXImplicitObject.ImplicitObject object = new TXImplicitObject.ImplicitObject(this, con);
                    implicitReferenceList.add(object);
                    return object;
                }
            } catch (Exception e) {
                log.error("DB implicitObject parse sql error:" + e.getMessage(), e);
                DiscardUtil.discard();
            }finally {
                try {
                    //根据隐式事务引用设置连接是否自动提交
                    setImplicitTX(con);
                } catch (SQLException e) {
                    log.error("Set connection auto commit error:" + e.getMessage(), e);
                    DiscardUtil.discard();
                }
            }
        }
        return null;
    }
    /**
     * For PG-family connections outside a transaction, this syncs auto-commit. For other databases
     * it only sets the context flag when the tag is the implicit or mockalone tag; auto-commit is
     * left unchanged, and the flag is never cleared on this path.
     */
    public static void initConnectSetImplicitOutOfTX(final DelegateConnection con) throws SQLException {
        if(enablePGDecreaseImplicitTX(con)){
            setImplicitTX(con);
        }else{
            if(PGDecreaseImplicitTXEnable) {
                //非pg系列数据库根据tag标识是否开启隐式事务
                if(!isPgSeries(con.getDBType()) && !con.inTX() && (con.getCtx().getTag().equalsIgnoreCase(TX.IMPLICIT_TRANSACTION_TAG)
                        || con.getCtx().getTag().equalsIgnoreCase(TX.MOCKALONE_TRANSACTION_TAG))) {
                    con.getCtx().setImplicitTX(true);
                }
            }
        }
    }

    public static boolean isPgSeries(DBType dbType){
        return DBType.postgresql == dbType || DBType.kingbase == dbType || dbType == DBType.gaussdb || dbType == DBType.gbase || dbType == DBType.vastbase;
    }
    /**
     * All three conditions must hold; an open explicit transaction always disables the implicit
     * handling.
     */
    private static boolean enablePGDecreaseImplicitTX(final DelegateConnection connection){
        return PGDecreaseImplicitTXEnable && isPgSeries(connection.getDBType()) && !connection.inTX();
    }

    //设置当前事务是否为隐式事务
    private static void setImplicitTX(DelegateConnection connection) throws SQLException {
        TXContext txContext = connection.getCtx();
        if (txContext.getImplicitObject().enableImplicit(connection)) {
            txContext.setImplicitTX(true);
            connection.__setAutoCommit(false);
        } else {
            txContext.setImplicitTX(false);
            connection.__setAutoCommit(true);
        }
    }

    /**
     * A 64-entry LRU map per thread, shared by all instances used on that thread.
     */
    private static final ThreadLocal<Map<String, Boolean>> sqlCacheCtx = ThreadLocals.create(() -> new LRUCacheMap(64));

    /**
     * Handle for one registration. release removes it by identity, so releasing it twice does
     * nothing more; auto-commit is only reset by the next setImplicitTX call.
     */
    public static class ImplicitObject {
        private final TXImplicitObject txImplicitObject;
        private final DelegateConnection connection;

        public ImplicitObject(TXImplicitObject txImplicitObject, DelegateConnection connection) {
            this.txImplicitObject = txImplicitObject;
            this.connection = connection;
        }

        public void release() {
            txImplicitObject.implicitReferenceList.remove(this);
        }
    }

}
