package com.talsaza.femas.mobile.bean;

/**
 * The server's answer to a one-click login: errorCode "0" with the phone number and its token.
 */
public class FmOneClickLoginResp {
    private String errorCode;
    private Data data;

    public String getErrorCode() {
        return errorCode;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String phone;
        private String jwtToken;

        public String getPhone() {
            return phone;
        }

        public String getJwtToken() {
            return jwtToken;
        }
    }
}
