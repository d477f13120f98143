/*
 * STAND-IN for the ApexSoft device-info SDK's result (see DeviceInfoCollector).
 */
package com.apexsoft.deviceinfo.library;

public class DeviceInfo {
    private final String info;
    private final String keyVersion;
    private final int code;

    DeviceInfo(String info, String keyVersion, int code) {
        this.info = info;
        this.keyVersion = keyVersion;
        this.code = code;
    }

    public String getInfo() {
        return info;
    }

    public String getKeyVersion() {
        return keyVersion;
    }

    public int getCode() {
        return code;
    }
}
