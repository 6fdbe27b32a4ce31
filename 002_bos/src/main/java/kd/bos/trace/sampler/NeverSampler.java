/*
 * A Sampler that always answers false, so spans created through it are never reported.
 */
package kd.bos.trace.sampler;

/**
 * Samples nothing.
 */
public class NeverSampler implements Sampler {
    public static final Sampler INSTANCE = new NeverSampler();

    @Override
    public boolean isSampled() {
        return false;
    }
}
