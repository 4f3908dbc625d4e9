package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the host's kd.bos.util.NetAddressUtils. The address this node publishes is the
 * setting "localIp" when given, else the host's own address.
 */
public class NetAddressUtils {

    public static String getLocalIpAddress() {
        String ip = System.getProperty("localIp");
        if (ip != null) {
            return ip;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    public static boolean isPreferIPv6() {
        return Boolean.getBoolean("java.net.preferIPv6Addresses");
    }

    public static String getLocalHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
}
