/*
 * Retrofit interface posting form field data to the order path, emitting the parsed PYWXBody.
 */
package com.zalnotec.pay.tcsdkwxpay;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface API {

    //微信支付下单
    @FormUrlEncoded
    @POST(URLMsg.PY_WX)
    Observable<PYWXBody> getPYWX(@Field("data") String data);

}
