package kd.bos.elect;

/**
 * Hands out electors.
 */
public class ElectFactory {
    /**
     * An elector of the election of that name: of all nodes of the cluster that start one, one at a time is master.
     */
    public static Elector getElector(String name) {
        return new Elector(name);
    }
}
