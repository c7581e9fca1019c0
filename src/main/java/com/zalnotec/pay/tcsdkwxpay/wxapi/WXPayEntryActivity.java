/*
 * Receives WeChat's answer to a payment: WeChat starts this activity, the OpenSDK decodes its
 * intent and calls onResp, which turns the error code into one of three result strings. That
 * string is posted on the default EventBus and the activity then finishes.
 */
package com.zalnotec.pay.tcsdkwxpay.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付结果回调，结果经EventBus交给MainActivity回传给调用者
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        // handleIntent returns false when the intent holds no WeChat answer it can read; onResp
        // will then never be called, so the activity closes at once.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("ddd", "微信支付回调errCode:" + resp.errCode);
        // Answers of any other type post nothing and only close the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Any code other than OK and user-cancel, such as ERR_COMM or ERR_AUTH_DENIED, becomes
            // 支付失败; PayJobsTest sees these strings come back to the caller as return_data.
            String result = resp.errCode == BaseResp.ErrCode.ERR_OK ? "支付成功"
                    : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "支付取消" : "支付失败";
            EventBus.getDefault().post(result);
        }
        // Finishing on every answer returns the user to the activity beneath.
        finish();
    }
}
