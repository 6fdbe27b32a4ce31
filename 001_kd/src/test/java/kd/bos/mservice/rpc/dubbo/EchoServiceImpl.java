/*
 * Implements EchoService without any state; each method builds its result from its arguments
 * alone.
 */
package kd.bos.mservice.rpc.dubbo;

public class EchoServiceImpl implements EchoService {
    @Override
    public String echo(String text) {
        return text;
    }

    @Override
    public String repeat(String text, int times) {
        StringBuilder s = new StringBuilder();
        // A zero or negative count skips the loop and gives an empty string.
        for (int i = 0; i < times; i++) {
            s.append(text);
        }
        return s.toString();
    }

    @Override
    public String describe(Object value) {
        return value.getClass().getName();
    }
}
