/*
 * Tracks transaction contexts through weak references and closes the ones still reachable when it
 * is itself closed.
 */
package kd.bos.db.tx;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class MockAloneContexts implements AutoCloseable {
   private List<WeakReference<TXContext>> list = new LinkedList();

   void add(TXContext ctx) {
      this.list.add(new WeakReference(ctx));
   }

   /**
    * Contexts already collected are skipped, a failing close does not stop the others, and the
    * list is cleared even if iteration fails.
    */
   public void close() {
      try {
         Iterator<WeakReference<TXContext>> iterator = this.list.iterator();

         while(iterator.hasNext()) {
            WeakReference<TXContext> ref = iterator.next();
            TXContext ctx = ref.get();
            if (ctx != null) {
               try {
                  ctx.close();
               } catch (Exception e) {
               }
            }
         }
      } finally {
         this.list.clear();
      }

   }
}
