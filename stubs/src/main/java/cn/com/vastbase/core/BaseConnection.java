// Stand-in for the connection interface of the Vastbase JDBC driver (cn.com.vastbase.core.BaseConnection),
// which no registry serves. No connection here is of that driver, so unwrapping a connection to it fails
// and the caller falls back to its batch insert.
package cn.com.vastbase.core;

public interface BaseConnection {
}
