package kd.bos.mservice;

import java.net.InetAddress;
import java.net.UnknownHostException;

import kd.bos.instance.Instance;
import kd.bos.util.NetAddressUtils;

/**
 * The microservice instances known by address. This process knows itself: its own address (and the loopback
 * addresses) give its instance id and app name; other addresses give null.
 */
public class ServiceInfoFactory {
    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    public String getInstanceIdByIp(String ip) {
        return isLocal(ip) ? Instance.getInstanceId() : null;
    }

    public String getAppNameByIp(String ip) {
        return isLocal(ip) ? Instance.getAppName() : null;
    }

    private static boolean isLocal(String ip) {
        if (ip == null) {
            return false;
        }
        if (ip.equals(NetAddressUtils.getLocalIpAddress())) {
            return true;
        }
        try {
            return InetAddress.getByName(ip).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
