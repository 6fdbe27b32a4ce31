/*
 * Unchecked exception that adds no fields or constructors of its own.
 */
package kd.bos.db.tx;

public class CrossMicroServiceNodeTransactionException extends RuntimeException {
   private static final long serialVersionUID = -1772134295404714160L;
}
