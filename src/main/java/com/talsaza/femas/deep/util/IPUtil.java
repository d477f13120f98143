/*
 * Walks the device's network interfaces in the order the system lists them. It skips interfaces
 * that are down or loopback and returns the first IPv4 address it finds.
 */
package com.talsaza.femas.deep.util;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class IPUtil {
    /**
     * The first IPv4 address of an active network interface other than loopback; "" when there is
     * none.
     */
    public static String getIPAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // IPv6 addresses are passed over, so an interface with only IPv6 addresses
                    // yields nothing.
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | RuntimeException e) {
            // A socket error or a runtime failure while listing gives "", the same as finding no
            // address.
            return "";
        }
        return "";
    }
}
