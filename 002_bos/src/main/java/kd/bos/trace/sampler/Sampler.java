package kd.bos.trace.sampler;

/**
 * Decides whether a new trace is sampled, i.e. reported.
 */
public interface Sampler {
    boolean isSampled();
}
