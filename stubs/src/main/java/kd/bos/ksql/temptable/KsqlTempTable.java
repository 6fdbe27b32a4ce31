// Stand-in for the KSQL translator of the platform: the temp-table service it can be given
// (implemented by kd.bos.db.temptable.KsqlTempTableImpl). Temp tables are opaque objects here.
package kd.bos.ksql.temptable;

import java.util.Collection;

public interface KsqlTempTable {

    Object createPKBigString(String prouter);

    Object createPKLong(String prouter);

    Object createPKString(String prouter);

    void insert(Object temptable, Collection<? extends Object> ids);

    void release(Object temptable);

    String getTempTableName(Object temptable);
}
