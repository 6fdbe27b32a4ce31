/*
 * Wraps a task so it runs with a fresh operation context: the delegate is wrapped by the thread
 * life-cycle manager, and before it runs the existing context is removed and a new one is
 * obtained, with setup errors ignored so the delegate still runs.
 */
package kd.bos.db.pktemptable.service;

import kd.bos.context.OperationContext;
import kd.bos.context.OperationContextCreator;
import kd.bos.thread.ThreadLifeCycleManager;

public class PKTempTableRequestContextRunnable implements Runnable {

    private Runnable delegate;

    public PKTempTableRequestContextRunnable(Runnable delegate) {
        this.delegate = delegate;
        this.delegate = ThreadLifeCycleManager.wrapRunnable(delegate);
    }

    @Override
    public void run() {
        try {
            OperationContext.remove();
            OperationContextCreator.getOrCreateForBos();
        }catch (Exception e){

        }finally {
            this.delegate.run();
        }
    }
}
