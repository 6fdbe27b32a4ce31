/*
 * Internal contract for a pooled primary-key temp table: its name, route, type and captured
 * request context, inserting and clearing rows by version, validity checks, and the close, reuse
 * and drop operations that return a table or discard it. By default keys go in FID and versions in
 * FVERSION.
 */
package kd.bos.db.pktemptable.service;

import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.utils.OnlyUseFor;

/**
 * 对内使用主表接口
 */
@OnlyUseFor("inner")
public interface InnerPKTempTable extends AutoCloseable {
    String getName();

    RequestContextInfo getContext();

    DBRoute getRoute();

    PKTempTableType getType();

    void clear(int version);

    void close();

    int getVersion();

    boolean valid();

    void onUsing();

    void asyncDrop();

    void reuseImmediate();

    void insert(Collection<?> pks, int version);

    void close(int version);

    default String getPKFieldName() {
        return "FID";
    }

    default String getVersionFieldName() {
        return "FVERSION";
    }

    boolean isReuseInTx();

    void setReuse(boolean reuse);
}
