// Stand-in for the statement interface of the TDSQL JDBC driver
// (com.tencentcloud.tdsql.mysql.cj.jdbc.JdbcStatement), which no registry serves. No connection here
// is of that driver, so unwrapping a statement to it fails and the caller falls back to its batch insert.
package com.tencentcloud.tdsql.mysql.cj.jdbc;

import java.io.InputStream;

public interface JdbcStatement {

    /**
     * The stream the driver sends when the server asks for the file of LOAD DATA LOCAL INFILE.
     */
    void setLocalInfileInputStream(InputStream stream);
}
