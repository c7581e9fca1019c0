/*
 * Launched by another app with extras, this activity turns the comma-separated data extra into a
 * sorted, signed parameter map and posts it to the order endpoint. The caller's activity name
 * picks the field layout. The request runs on an io thread and its result comes back on the main
 * thread. A code-200 reply is turned into a WeChat PayReq. Failures, and any String posted on the
 * default EventBus, go to returnData, which sets result code 10 for the caller's saved package and
 * class and then finishes the activity.
 */
package com.zalnotec.pay.tcsdkwxpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zalnotec.pay.tcsdkwxpay.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.SortedMap;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainActivity extends Activity {

    /**
     * onCreate sets this to the running activity.
     */
    public static MainActivity instance = null;
    private API klwsdkApi;//初始化请求根据自己接入实际情况配置,
    /**
     * The appId in the server reply must equal this value, or startWeChatPay returns without doing
     * anything.
     */
    private final String APP_ID = "YOUR_WECHAT_APP_ID";//微信AppId
    private Retrofit retrofit;
    private String data = "";
    private String notifyUrl = null;
    private String packageName = "";
    private String key = "";
    private String activity = "";
    /**
     * Read only on the KsdkPTPrepareActivity path; while null it is left out of both the signature
     * and the JSON.
     */
    private String extendParams = null;
    private WXPayEntryActivity wxPayEntryActivity = new WXPayEntryActivity();
    private LoadingDialog loadingDialog;
    /**
     * Holds the order request so onDestroy can unsubscribe and drop callbacks that arrive after
     * the activity is gone.
     */
    private Subscription subscription;


    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // The matching unregister is in onDestroy.
        EventBus.getDefault().register(this);

        //初始化
        initData();

        // 初始化参数
        Log.e("ddd","启动示例微信支付插件");
        Intent in = getIntent();//获取传过来的参数
        // A missing bundle, a null activity extra, or data with too few comma fields all throw
        // into the catch block, which closes the dialog and finishes without setting a result.
        try {
            Bundle bundle = in.getExtras();
            data = bundle.getString("data");
            notifyUrl = bundle.getString("notifyUrl");
            packageName = bundle.getString("packageName");
            key = bundle.getString("sdkkey");
            activity = bundle.getString("activity");

            // With null or empty data, no request is sent and the activity stays open.
            if (data != null && !data.equals("")) {
                Log.e("ddd", "data:" + data);
                Log.e("ddd", "notifyUrl:" + notifyUrl);
                Log.e("ddd", "packageName:" + packageName);
                Log.e("ddd", "activity:" + activity);

                // returnData reads the caller's package and class back from SharedPreferences, not
                // from these fields.
                MsgUtils.saveActivity(this, activity);
                MsgUtils.savePackageName(this, packageName);

                //开启Loading动画
                loadingDialog.show();
                loadingDialog.setAnimation();

                //判断如果是充值，则使用FWWallActivity
                if(activity.equals("com.zalnotec.android.tcsdk.uifloatingwindow.FWWallActivity")){

                    Log.e("ddd", "getPyNowPayString1");
                    getPyNowPayString1();

                    //判断计费平台支付：
                } else if(activity.equals("com.zalnotec.android.tcsdk.uipay.KsdkPTPrepareActivity")){

                    //获取支付使用扩展参数
                    extendParams = bundle.getString("extendParams");
                    Log.e("ddd", "getPyNowPayString2");
                    getPyNowPayString2();

                }
            }
        } catch (Exception e) {
            Log.e("ddd", "Exception=" + e);
            loadingDialog.dismiss();
            finish();
        }
    }

    //    请求初始化
    private void initData() {
        loadingDialog = new LoadingDialog(MainActivity.this, "加载中···");
        retrofit = new Retrofit.Builder()
                .baseUrl(URLMsg.KLW_URL)//请求接口跟地址
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        klwsdkApi = retrofit.create(API.class);//动态代理
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    // 订阅方法，当接收到事件的时候，会调用该方法
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEventBus(String string) {
        //调用回传数据函数
        if (string != null) {
            returnData(string);
        }
    }

    //回传给计费SDK：
    public void returnData(String string) {
        Intent intent = new Intent();
        // If nothing was saved, both values are empty strings.
        intent.setClassName(MsgUtils.getPackageName(this), MsgUtils.getActivity(this));
        Log.e("ddd", "回传给调用者的数据getPackageName:" + MsgUtils.getPackageName(this) + "getActivity:" + MsgUtils.getActivity(this));
        intent.putExtra("return_data", string);
        // The caller receives result code 10 with the text in the return_data extra; finish()
        // delivers it.
        MainActivity.this.setResult(10, intent);
        Log.e("ddd", "回传给调用者的数据return_data:" + string);
        finish();//销毁微信支付插件
    }

    /**
     * 计费支付用
     */
    private void getPyNowPayString2() {
        // A TreeMap iterates keys alphabetically, so the signature string and the JSON list fields
        // in the same order whatever the put order.
        SortedMap<String, Object> signParams = new TreeMap<String, Object>();
        // This path needs at least 15 comma fields. String.split drops trailing empty fields, so
        // data ending in an empty couponId makes index 14 throw, and the catch in onCreate handles
        // it. A comma inside any value shifts every later field.
        signParams.put("deviceId",data.split(",")[0]);
        signParams.put("rType", 2);
        signParams.put("deviceType", 2);
        signParams.put("gameId",data.split(",")[1]);
        signParams.put("serverId",data.split(",")[2]);
        signParams.put("serverName",data.split(",")[3]);
        signParams.put("platformCode",data.split(",")[4]);
        signParams.put("nonceStr",data.split(",")[5]);
        signParams.put("userId",data.split(",")[6]);
        signParams.put("channelId",data.split(",")[7]);
        signParams.put("productCode",data.split(",")[8]);
        signParams.put("configId",data.split(",")[9]);
        signParams.put("cpOrderId",data.split(",")[10]);
        signParams.put("roleId",data.split(",")[11]);
        signParams.put("roleName",data.split(",")[12]);
        signParams.put("roleLevel",data.split(",")[13]);
        signParams.put("notifyUrl", notifyUrl);
        signParams.put("extendParams", extendParams);
        // The literal text null becomes a real null, so couponId is left out of both the signature
        // and the JSON.
        if (data.split(",")[14] != null&&data.split(",")[14].equals("null")) {
            signParams.put("couponId", null);
        }else{
            signParams.put("couponId", data.split(",")[14]);
        }

        // sign is the uppercase MD5 over the sorted pairs plus key; info is the JSON with sign
        // added, Base64-encoded, reshuffled and URL-encoded.
        String sign = SignUtils.signForInspiry(signParams, key);
        String info = SignUtils.moveBase64(signParams, sign);
        Log.e("ddd",info);

        // The HTTP call runs on an io thread; the callbacks run on the main thread so they can
        // touch the dialog and toasts.
        subscription = klwsdkApi.getPYWX( info)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PYWXBody>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network and parse errors close the dialog and send 支付失败 back to the
                        // caller.
                        loadingDialog.loaddailogClosed();
                        showToast("支付请求失败，请检查当前网络");
                        returnData("支付失败");

                    }

                    @Override
                    public void onNext(PYWXBody body) {
                        // Only code 200 starts WeChat. Any other code toasts the server message
                        // and returns failure, and a null body is ignored.
                        if (body != null && body.getCode() == 200) {
                            Log.e("ddd", body.toString());
                            loadingDialog.loaddailogClosed();
                            // On success the activity stays open until a String event or an error
                            // calls returnData.
                            startWeChatPay(MainActivity.this, body);

                        } else if(body!=null){

                            loadingDialog.loaddailogClosed();
                            showToast(body.getMessage());
                            returnData("支付失败");

                        }
                    }
                });

    }


    /**
     * 充值用
     */
    private void getPyNowPayString1() {
        // The recharge layout has 7 fields, sets rType to 1, and sends no notifyUrl, extendParams
        // or couponId.
        SortedMap<String, Object> signParams = new TreeMap<String, Object>();
        signParams.put("deviceId",data.split(",")[0]);
        signParams.put("rType", 1);
        signParams.put("deviceType", 2);
        signParams.put("gameId",data.split(",")[1]);
        signParams.put("platformCode",data.split(",")[2]);
        signParams.put("nonceStr",data.split(",")[3]);
        signParams.put("userId",data.split(",")[4]);
        signParams.put("channelId",data.split(",")[5]);
        signParams.put("productCode",data.split(",")[6]);

        String sign = SignUtils.signForInspiry(signParams, key);
        String info = SignUtils.moveBase64(signParams, sign);
        Log.e("ddd",info);

        subscription = klwsdkApi.getPYWX( info)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PYWXBody>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.loaddailogClosed();
                        showToast("支付请求失败，请检查当前网络");
                        // This path reports 支付错误, while the payment path reports 支付失败.
                        returnData("支付错误");
                    }

                    @Override
                    public void onNext(PYWXBody body) {
                        if (body != null && body.getCode() == 200) {
                            Log.e("ddd", body.toString());
                            Log.e("ddd", "startWeChatPay");
                            loadingDialog.loaddailogClosed();
                            startWeChatPay(MainActivity.this, body);
                        } else if(body!=null){
                            loadingDialog.loaddailogClosed();
                            showToast(body.getMessage());
                            returnData("支付错误");
                        }
                    }
                });
    }

    /**
     * 唤起微信支付
     */
    public void startWeChatPay(final Activity context, PYWXBody wxBody) {

        // These early returns leave the activity open with no result; a toast appears only when
        // WeChat is not installed.
        if (null == context || null == wxBody) {
            return;
        }

        // The request is built only when the server signed it for the same appId that is
        // registered below.
        if (!APP_ID.equals(wxBody.getData().getAppId())) {
            return;
        }

        IWXAPI weChatApi = WXAPIFactory.createWXAPI(context, APP_ID, true);
        // registerApp must come before sendReq on the same IWXAPI instance.
        weChatApi.registerApp(APP_ID);
        if (!weChatApi.isWXAppInstalled()) {
            showToast("你没有安装微信");
            return;
        }

        PayReq req = new PayReq();
        req.appId = APP_ID;
        req.partnerId = wxBody.getData().getPartnerId();
        req.prepayId = wxBody.getData().getPrepayId();
        req.nonceStr = wxBody.getData().getNonceStr();
        // PayReq fields are strings, so the numeric timestamp is converted here.
        req.timeStamp = String.valueOf(wxBody.getData().getTimestamp());
        req.packageValue = wxBody.getData().getPackageX();
        req.sign = wxBody.getData().getSign();

        Log.e("ddd","发送调起微信的请求");
        // sendReq only hands the request to WeChat; no payment result is returned here.
        weChatApi.sendReq(req);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

}
