package org.syvarel.hybridx.util;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceUtil {
    /**
     * The hardware address of the Wi-Fi interface (wlan0), or else of the first interface that has
     * one; "" when none does.
     */
    public static String getMacAddress(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            if (wlan != null && wlan.getHardwareAddress() != null) {
                return format(wlan.getHardwareAddress());
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.getHardwareAddress() != null && ni.getHardwareAddress().length > 0) {
                    return format(ni.getHardwareAddress());
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    public static String format(byte[] address) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; address != null && i < address.length; i++) {
            sb.append(i == 0 ? "" : ":").append(String.format("%02x", address[i]));
        }
        return sb.toString();
    }
}
