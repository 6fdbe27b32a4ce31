package kd.bos.algo.util;

/**
 * Start-up hook of the algo module. The in-memory data sets need no set-up, so there is nothing
 * to do; callers may call it any number of times.
 */
public class AlgoSystemInit {

    private AlgoSystemInit() {
    }

    public static void init() {
    }
}
