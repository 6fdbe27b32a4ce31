/*
 * Shared constants: an engine project name and the prefix marking SQL as dialect-specific.
 */
package kd.bos.db;

public interface BosDBConstant {

    String PROJECT_NAME = "bos-dbengine";

    String DIALECT_PREFIX = "/*dialect*/";
}
