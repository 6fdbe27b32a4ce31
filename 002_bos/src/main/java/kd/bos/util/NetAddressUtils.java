/*
 * Gives the local host's IP address as text, and falls back to the loopback address when the local
 * host name cannot be resolved.
 */
package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network address helpers.
 */
public class NetAddressUtils {
    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
