/*
 * Contract for reading one table's column metadata through a DBRoute.
 */
package kd.bos.db.meta;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;

public interface IMeta {

	List<Column> queryColumns(DBRoute dbRoute,String table);
}
