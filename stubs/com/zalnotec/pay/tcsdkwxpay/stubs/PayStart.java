/*
 * The start: does the calling billing SDK app's part under Robolectric and no more. It starts the
 * pay server stand-in and points the app at it, installs the WeChat stand-in, launches MainActivity
 * with the extras given as -D properties, lets WeChat answer through WXPayEntryActivity, and prints
 * what the caller gets back. Surefire does not pick this class by default: see the README.
 */
package com.zalnotec.pay.tcsdkwxpay.stubs;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.zalnotec.pay.tcsdkwxpay.MainActivity;
import com.zalnotec.pay.tcsdkwxpay.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayStart {

    /** The key that the pay server signs with, the WeChat app id that MainActivity has, the merchant. */
    public static final String SERVER_KEY = "tcsdk-demo-key";
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String PARTNER_ID = "1900000109";
    public static final String[] EXTRAS = {"activity", "data", "notifyUrl", "packageName", "sdkkey", "extendParams"};

    /** Launches MainActivity as the caller does and waits until the pay server's answer is handled. */
    public static ActivityController<MainActivity> launch(Intent extras) throws InterruptedException {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (extras != null) {
            in.putExtras(extras);
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, in).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 10000;
        // Unlike on a device, the main looper here runs posted work only when idled. The loop
        // therefore idles it until the loading dialog closes or 10 seconds pass, and does not wait
        // at all when no dialog shows.
        while (loading != null && loading.isShowing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return main;
    }

    /** Lets WeChat answer the request and runs WXPayEntryActivity with that answer. */
    public static void answer(WeChatStub weChat, PayReq req) {
        Robolectric.buildActivity(WXPayEntryActivity.class, weChat.answer(RuntimeEnvironment.getApplication(), req)).setup();
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        PayServerStub server = new PayServerStub(SERVER_KEY, APP_ID, PARTNER_ID);
        server.useAsProxy();
        WeChatStub weChat = new WeChatStub();
        weChat.install(app);
        Intent extras = new Intent();
        for (String name : EXTRAS) {
            if (System.getProperty(name) != null) {
                extras.putExtra(name, System.getProperty(name));
            }
        }
        MainActivity main = launch(extras).get();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("order the server read: " + server.order);
        PayReq req = weChat.takeRequest(app);
        if (req != null) {
            System.out.println("WeChat got: appId=" + req.appId + " partnerId=" + req.partnerId + " prepayId=" + req.prepayId
                    + " nonceStr=" + req.nonceStr + " timeStamp=" + req.timeStamp + " package=" + req.packageValue + " sign=" + req.sign);
            answer(weChat, req);
        }
        Intent back = shadowOf(main).getResultIntent();
        System.out.println("caller gets: resultCode=" + shadowOf(main).getResultCode()
                + " return_data=" + (back == null ? null : back.getStringExtra("return_data"))
                + " to " + (back == null ? null : back.getComponent()));
        server.stop();
    }
}
