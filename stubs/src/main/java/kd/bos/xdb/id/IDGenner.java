/*
 * Stand-in for the sharding engine: the id generator the platform lends it.
 */
package kd.bos.xdb.id;

import java.util.Date;

public interface IDGenner {

    long id();

    Date getCreateTime(long id);

    Date getCreateTime(String id);

    String stringId36();

    String stringId39();
}
