/*
 * Callback turning a ResultSet into a value; may throw any exception.
 */
package kd.bos.db;

import java.sql.ResultSet;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
@FunctionalInterface
public interface ResultSetHandler<T>
{
    T handle(ResultSet rs) throws Exception;
}
