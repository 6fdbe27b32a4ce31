/*
 * Keeps one process-wide factory in a shared holder; get returns null until set installs one.
 */
package kd.bos.db.tx;

public interface DtxHandlerFactory {
   Holder factoryHolder = new Holder();

   DtxHandler getDtxHandler();

   static DtxHandlerFactory get() {
      return factoryHolder.instance;
   }

   static void set(DtxHandlerFactory factory) {
      factoryHolder.instance = factory;
   }

   public static class Holder {
      private DtxHandlerFactory instance;
   }
}
