/*
 * Holds the pay server's JSON answer to a WeChat order, read with Gson: a status code, a message,
 * and a data block whose fields are the ones a WeChat PayReq is filled from (app id, merchant id,
 * prepay id, nonce, timestamp, package and sign).
 */
package com.zalnotec.pay.tcsdkwxpay;

import com.google.gson.annotations.SerializedName;

/**
 * 微信支付下单接口的返回
 */
public class PYWXBody {

    private int code;//200为成功
    private String message;
    /**
     * Null when the JSON has no data field, since Gson leaves absent fields unset; the stub server
     * sends data only with code 200, so check getCode() before reading it.
     */
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String appId;
        private String partnerId;
        private String prepayId;
        private String nonceStr;
        private long timestamp;
        /**
         * package is a Java keyword, so the field needs another name and this annotation maps the
         * JSON key onto it; without it the value would stay null.
         */
        @SerializedName("package")
        private String packageX;
        private String sign;

        public String getAppId() {
            return appId;
        }

        public String getPartnerId() {
            return partnerId;
        }

        public String getPrepayId() {
            return prepayId;
        }

        public String getNonceStr() {
            return nonceStr;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getPackageX() {
            return packageX;
        }

        public String getSign() {
            return sign;
        }
    }
}
