/*
 * Public static entry points that forward dataset queries unchanged to DB, carrying query metadata
 * and, for the peeking variant, a peek size.
 */
package kd.bos.db;

import kd.bos.algo.DataSet;

/**
 * BOS extended DB API
 */
public final class DBExt {

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, QueryMeta queryMeta) {
        return DB.queryDataSet(algoKey, dbRoute, sql, params, queryMeta);
    }

    public static PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, int peekingSize,
                                                     QueryMeta queryMeta) {
        return DB.queryPeekingDataSet(algoKey, dbRoute, sql, params, peekingSize, queryMeta);
    }
}
