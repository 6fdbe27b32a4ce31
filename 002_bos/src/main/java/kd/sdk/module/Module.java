package kd.sdk.module;

/**
 * Marker of an SDK module: a class that carries the module's {@code @SdkModule} description.
 */
public interface Module {
}
