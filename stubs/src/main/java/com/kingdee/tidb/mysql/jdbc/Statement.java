// Stand-in for the statement interface of the TiDB JDBC driver built on Connector/J 5 (the "driver 5"
// of DataSourceURLs.isTiDBUseDriver5), which no registry serves. No connection here is of that driver,
// so unwrapping a statement to it fails and the caller falls back to its batch insert.
package com.kingdee.tidb.mysql.jdbc;

import java.io.InputStream;

public interface Statement {

    /**
     * The stream the driver sends when the server asks for the file of LOAD DATA LOCAL INFILE.
     */
    void setLocalInfileInputStream(InputStream stream);
}
