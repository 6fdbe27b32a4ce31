package kd.bos.context;

/**
 * Gives a background thread of the platform its operation context.
 */
public class OperationContextCreator {
    public static OperationContext getOrCreateForBos() {
        OperationContext oc = OperationContext.get();
        if (oc == null) {
            oc = new OperationContext("bos");
            OperationContext.set(oc);
        }
        return oc;
    }
}
