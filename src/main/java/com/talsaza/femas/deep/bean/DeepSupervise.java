package com.talsaza.femas.deep.bean;

/**
 * The device details sent to the page: the IP and MAC addresses, the collector's data, its key
 * version and result code.
 */
public class DeepSupervise {
    private String ip;
    private String mac;
    private String data;
    private String keyVersion;
    private int code;

    public DeepSupervise(String ip, String mac, String data) {
        this.ip = ip;
        this.mac = mac;
        this.data = data;
    }

    public void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
