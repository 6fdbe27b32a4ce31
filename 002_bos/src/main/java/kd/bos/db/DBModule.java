/*
 * Declares kd.bos.db as an SDK module through its annotation; the class has no body.
 */
package kd.bos.db;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.db", desc = "DB引擎")
public class DBModule implements Module {}
