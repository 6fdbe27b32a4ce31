package kd.bos.mservice.rpc.dubbo;

/**
 * The service that the Dubbo tests call.
 */
public interface EchoService {
    String echo(String text);

    String repeat(String text, int times);

    String describe(Object value);
}
