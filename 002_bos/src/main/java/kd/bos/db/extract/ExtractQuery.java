package kd.bos.db.extract;

import kd.bos.db.DBRoute;

/**
 * A query taken out of the engine to be run later, in the dialect of its route's database.
 */
public interface ExtractQuery {
    DBRoute getDBRoute();

    String getSql();

    Object[] getParams();
}
