package com.talsaza.femas.deep.util;

import android.content.Context;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Map;

import org.syvarel.hybridx.util.DeviceUtil;

public class MacUtil {
    public static String getMacAddress(Context context, String ip) {
        return getMacAddress(context, ip, null);
    }

    /**
     * The hardware address of the interface that holds ip, as aa:bb:cc:dd:ee:ff; "" when it has
     * none. The interface's name goes into map when one is given.
     */
    public static String getMacAddress(Context context, String ip, Map<String, Object> map) {
        try {
            NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
            if (ni == null) {
                return "";
            }
            if (map != null) {
                map.put("interface", ni.getName());
            }
            return DeviceUtil.format(ni.getHardwareAddress());
        } catch (Exception e) {
            return "";
        }
    }
}
