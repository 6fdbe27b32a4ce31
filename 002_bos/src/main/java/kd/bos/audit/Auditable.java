package kd.bos.audit;

/**
 * An audited operation; closing it records its cost.
 */
public interface Auditable extends AutoCloseable {
    @Override
    void close();
}
