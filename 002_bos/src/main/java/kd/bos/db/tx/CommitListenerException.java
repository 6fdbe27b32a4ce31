/*
 * Exception type for commit-listener failures, with a helper that folds several such exceptions
 * into one whose message holds the text of each.
 */
package kd.bos.db.tx;

import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class CommitListenerException extends KDException {
   public CommitListenerException(ErrorCode errorCode, String arg, Throwable cause) {
      super(errorCode, arg, cause);
   }

   /**
    * An empty list is rejected only when assertions are enabled; otherwise the result has an empty
    * message.
    */
   public static CommitListenerException unwrapExceptionList(List<CommitListenerException> commitListenerExceptions) {
      assert !commitListenerExceptions.isEmpty() : "required CommitListenerException list";
      StringBuilder ret = new StringBuilder(4096);

      // Two inputs give "CommitListenerException 0:<msg><trace>CommitListenerException
      // 1:<msg><trace>", and any null part is left out.
      for(int i = 0; i < commitListenerExceptions.size(); ++i) {
         ret.append("CommitListenerException ").append(i).append(':');
         String message = commitListenerExceptions.get(i).getMessage();
         String stackTraceMessage = commitListenerExceptions.get(i).getStackTraceMessage();
         if (message != null) {
            ret.append(message);
         }

         if (stackTraceMessage != null) {
            ret.append(stackTraceMessage);
         }
      }

      return new CommitListenerException(BosErrorCode.sQLTranslate, ret.toString(), new Exception());
   }
}
