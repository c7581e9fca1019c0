/*
 * Base address and order path that Retrofit combines into the WeChat Pay order endpoint.
 */
package com.zalnotec.pay.tcsdkwxpay;

public class URLMsg {
    /**
     * 服务器配置
     */
    public final static String KLW_URL = "http://pay-sdk.example";//正式开发环境

    /**
     * 微信支付下单接口:
     */
    public final static String PY_WX = "/sdk/py/we";
}
