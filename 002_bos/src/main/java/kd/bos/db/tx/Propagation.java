/*
 * Transaction propagation modes a caller can request; this type defines no behavior.
 */
package kd.bos.db.tx;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum Propagation {
   SUPPORTS,
   REQUIRED,
   REQUIRES_NEW,
   NOT_SUPPORTED,
   NESTED;
}
