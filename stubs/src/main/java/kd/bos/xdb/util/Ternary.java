/*
 * Stand-in for the sharding engine: three values.
 */
package kd.bos.xdb.util;

public class Ternary<A, B, C> {
    private final A v1;
    private final B v2;
    private final C v3;

    public Ternary(A v1, B v2, C v3) {
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }

    public A getV1() {
        return v1;
    }

    public B getV2() {
        return v2;
    }

    public C getV3() {
        return v3;
    }
}
