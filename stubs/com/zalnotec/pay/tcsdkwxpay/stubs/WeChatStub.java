/*
 * Stand-in for WeChat, the app that takes the payment (a billing service and host program, not
 * rebuilt). Inside Robolectric it makes WeChat installed for the real OpenSDK, takes the PayReq that
 * the SDK starts, and answers as WeChat does: a PayResp sent to the app's .wxapi.WXPayEntryActivity.
 * It answers unpaid (cancelled by the user); only a test may make outcome() answer paid.
 */
package com.zalnotec.pay.tcsdkwxpay.stubs;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

public class WeChatStub {

    public static final String PACKAGE = "com.tencent.mm";

    protected int outcome() {
        return BaseResp.ErrCode.ERR_USER_CANCEL;
    }

    public void install(Application app) throws ReflectiveOperationException {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".plugin.wallet.pay.PayEntry");
        // The installed package has only a signature and the pay-entry metadata and no activities.
        // Starting WeChat therefore opens no pay screen, as real WeChat would; Robolectric only
        // records the start, which takeRequest reads.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The PayReq that the SDK started WeChat with, or null when none was sent. */
    public PayReq takeRequest(Application app) {
        Intent sent = shadowOf(app).getNextStartedActivity();
        if (sent == null || sent.getExtras() == null) {
            return null;
        }
        PayReq req = new PayReq();
        req.fromBundle(sent.getExtras());
        return req;
    }

    /** Answers the request; returns the intent that starts the app's WXPayEntryActivity. */
    public Intent answer(Application app, PayReq req) {
        PayResp resp = new PayResp();
        resp.errCode = outcome();
        resp.prepayId = req.prepayId;
        resp.extData = req.extData;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        args.launchMode = 1;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);
        return shadowOf(app).getNextStartedActivity();
    }
}
