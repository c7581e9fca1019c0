/*
 * Drives MainActivity end to end under Robolectric. Each test starts the pay server stub as the
 * HTTP proxy and launches MainActivity with caller extras through PayStart. It then checks the
 * order the server decoded, takes the PayReq that reached the WeChat stub and lets that stub
 * answer, and finally checks the result handed back to the caller. The server is made in @Before
 * and stopped in @After, which also destroys every launched activity. Toasts and dialogs are read
 * as the latest shown, so each assertion reads the effect of the launch just before it.
 */
package com.zalnotec.pay.tcsdkwxpay;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.zalnotec.pay.tcsdkwxpay.stubs.PayServerStub;
import com.zalnotec.pay.tcsdkwxpay.stubs.PayStart;
import com.zalnotec.pay.tcsdkwxpay.stubs.WeChatStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    private static final String CALLER = "com.zalnotec.android.tcsdk";
    private static final String RECHARGE = "com.zalnotec.android.tcsdk.uifloatingwindow.FWWallActivity";
    private static final String PLATFORM = "com.zalnotec.android.tcsdk.uipay.KsdkPTPrepareActivity";
    /**
     * The order map in the first test shows how these positions are read: deviceId, gameId,
     * platformCode, nonceStr, userId, channelId, productCode.
     */
    private static final String RECHARGE_DATA = "dev1,game1,wx,n1,u1,c1,p6";
    /**
     * Positions map to deviceId, gameId, serverId, serverName, platformCode, nonceStr, userId,
     * channelId, productCode, configId, cpOrderId, roleId, roleName and roleLevel; the fifteenth
     * value does not appear in the order the server reads.
     */
    private static final String PLATFORM_DATA = "dev1,game1,s1,一区,wx,n1,u1,c1,p6,cfg1,cp1,r1,张三,10,null";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller is kept so closeAll can destroy them; launch returns the newest one.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    private PayServerStub server;

    @Before
    public void startServer() throws Exception {
        server = new PayServerStub(PayStart.SERVER_KEY, PayStart.APP_ID, PayStart.PARTNER_ID);
        server.useAsProxy();
    }

    @After
    public void closeAll() {
        launched.forEach(ActivityController::destroy);
        // stop also clears the proxy properties, so nothing after this test is sent to a closed
        // port.
        server.stop();
    }

    private MainActivity launch(String activity, String data, String key) throws InterruptedException {
        Intent extras = new Intent().putExtra("activity", activity).putExtra("data", data)
                .putExtra("packageName", CALLER).putExtra("sdkkey", key)
                .putExtra("notifyUrl", "http://cp.example/notify").putExtra("extendParams", "ext1");
        // PayStart.launch blocks until the loading dialog closes or 10 seconds pass, so the
        // server's answer has been handled when this returns.
        launched.add(PayStart.launch(extras));
        return launched.get(launched.size() - 1).get();
    }

    private static void assertReturned(MainActivity main, String activity, String returnData) {
        Intent back = shadowOf(main).getResultIntent();
        // The result code is 10 for every outcome these tests see, paid, cancelled and failed
        // alike.
        assertEquals(10, shadowOf(main).getResultCode());
        assertEquals(returnData, back.getStringExtra("return_data"));
        // The result intent targets the caller's own activity, rebuilt from the packageName and
        // activity extras.
        assertEquals(new ComponentName(CALLER, activity), back.getComponent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void rechargeOrderPaidInWeChatReturnsPaid() throws Exception {
        // Subclass so that WeChat answers ERR_OK; the plain stub answers user-cancel.
        WeChatStub paid = new WeChatStub() {
            @Override
            protected int outcome() {
                return BaseResp.ErrCode.ERR_OK;
            }
        };
        paid.install(app);
        MainActivity main = launch(RECHARGE, RECHARGE_DATA, PayStart.SERVER_KEY);
        // The dialog is still the latest one after it closed; its message shows the loading dialog
        // was up during the request.
        TextView loading = ShadowDialog.getLatestDialog().findViewById(R.id.dailog_loading_msg);
        assertEquals("加载中···", loading.getText().toString());
        // The server's order is a TreeMap, so its keys print sorted and the string compare is
        // stable; sign is removed because its MD5 value depends on the key and every field.
        Map<String, String> order = server.order;
        order.remove("sign");
        // rType=1 and deviceType=2 come from the app, not from the data extra; the recharge order
        // carries no notifyUrl or extendParams although both extras were sent.
        assertEquals("{channelId=c1, deviceId=dev1, deviceType=2, gameId=game1, nonceStr=n1, platformCode=wx,"
                + " productCode=p6, rType=1, userId=u1}", order.toString());
        PayReq req = paid.takeRequest(app);
        assertEquals(PayStart.APP_ID, req.appId);
        assertEquals("1900000109", req.partnerId);
        assertEquals("Sign=WXPay", req.packageValue);
        // Only the length is checked: the server's sign covers a random prepayId, nonce and
        // timestamp, so its value changes on every run.
        assertEquals(32, req.sign.length());
        PayStart.answer(paid, req);
        assertReturned(main, RECHARGE, "支付成功");
    }

    @Test
    public void platformOrderCancelledInWeChatReturnsCancelled() throws Exception {
        WeChatStub weChat = new WeChatStub();
        weChat.install(app);
        MainActivity main = launch(PLATFORM, PLATFORM_DATA, PayStart.SERVER_KEY);
        Map<String, String> order = server.order;
        order.remove("sign");
        // The platform order carries rType=2, adds notifyUrl and extendParams from the extras, and
        // takes the server and role fields from data.
        assertEquals("{channelId=c1, configId=cfg1, cpOrderId=cp1, deviceId=dev1, deviceType=2, extendParams=ext1,"
                + " gameId=game1, nonceStr=n1, notifyUrl=http://cp.example/notify, platformCode=wx, productCode=p6,"
                + " rType=2, roleId=r1, roleLevel=10, roleName=张三, serverId=s1, serverName=一区, userId=u1}", order.toString());
        // The plain stub answers ERR_USER_CANCEL, which WXPayEntryActivity turns into 支付取消.
        PayStart.answer(weChat, weChat.takeRequest(app));
        assertReturned(main, PLATFORM, "支付取消");
    }

    @Test
    public void refusedOrUnsentOrdersReturnErrors() throws Exception {
        // A wrong sdkkey makes the server answer 401 with 签名错误, which the app shows as a toast;
        // the recharge flow returns 支付错误 while the platform flow returns 支付失败 for the same
        // refusal.
        assertReturned(launch(RECHARGE, RECHARGE_DATA, "wrong"), RECHARGE, "支付错误");
        assertEquals("签名错误", ShadowToast.getTextOfLatestToast());
        assertReturned(launch(PLATFORM, PLATFORM_DATA, "wrong"), PLATFORM, "支付失败");
        assertEquals("签名错误", ShadowToast.getTextOfLatestToast());
        // With the server stopped, both flows show the network toast and return the same strings
        // as for a refused sign, so the caller cannot tell the two apart.
        server.stop();
        assertReturned(launch(RECHARGE, RECHARGE_DATA, PayStart.SERVER_KEY), RECHARGE, "支付错误");
        assertEquals("支付请求失败，请检查当前网络", ShadowToast.getTextOfLatestToast());
        assertReturned(launch(PLATFORM, PLATFORM_DATA, PayStart.SERVER_KEY), PLATFORM, "支付失败");
        assertEquals("支付请求失败，请检查当前网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatIsNotAskedWhenMissingOrForAnotherApp() throws Exception {
        // The stub is made but not yet installed, so the first launch finds no WeChat and only
        // toasts.
        WeChatStub weChat = new WeChatStub();
        launch(RECHARGE, RECHARGE_DATA, PayStart.SERVER_KEY);
        assertEquals("你没有安装微信", ShadowToast.getTextOfLatestToast());
        weChat.install(app);
        server.stop();
        // A server that answers with another app id; the toast count staying at 1 shows the app
        // adds no toast, and no request reaches WeChat.
        server = new PayServerStub(PayStart.SERVER_KEY, "wxanotherapp", PayStart.PARTNER_ID);
        server.useAsProxy();
        launch(RECHARGE, RECHARGE_DATA, PayStart.SERVER_KEY);
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(weChat.takeRequest(app));
    }

    @Test
    public void callerMistakes() throws Exception {
        // No extras at all: MainActivity finishes at once.
        launched.add(PayStart.launch(null));
        assertTrue(launched.get(0).get().isFinishing());
        // A null activity extra also makes it finish.
        assertTrue(launch(null, RECHARGE_DATA, PayStart.SERVER_KEY).isFinishing());
        // Empty data leaves the activity open, yet no order reaches the server, as order stays
        // null.
        assertFalse(launch(RECHARGE, "", PayStart.SERVER_KEY).isFinishing());
        assertNull(server.order);
    }
}
