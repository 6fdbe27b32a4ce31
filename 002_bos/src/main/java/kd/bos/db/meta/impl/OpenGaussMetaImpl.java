/*
 * Column reader for the GaussDB type. It inherits the PostgreSQL catalog query unchanged.
 */
package kd.bos.db.meta.impl;

public final class OpenGaussMetaImpl extends PostgreSqlMetaImpl {
	
	public static final OpenGaussMetaImpl instance = new OpenGaussMetaImpl();
}
