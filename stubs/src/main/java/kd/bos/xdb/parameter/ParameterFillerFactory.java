/*
 * Stand-in for the sharding engine: the parameter binders by database type.
 */
package kd.bos.xdb.parameter;

import kd.bos.xdb.datasource.DBType;

public final class ParameterFillerFactory {
    private static final ParameterFiller filler = new ParameterFiller();

    private ParameterFillerFactory() {
    }

    /**
     * One binder serves every type.
     */
    public static ParameterFiller get(DBType dbType) {
        return filler;
    }
}
