/*
 * Stores the calling app's package and activity class names in the private tcsdkpay
 * SharedPreferences file, so the intent that returns the result can be built later from storage.
 */
package com.zalnotec.pay.tcsdkwxpay;

import android.content.Context;
import android.content.SharedPreferences;

public class MsgUtils {
    /**
     * 用户信息储存
     */
    public static final String USERFILE = "tcsdkpay";

    /**
     * 储存跳转的Activity
     */
    public static boolean saveActivity(Context context, String msg) {
        // commit() writes synchronously and returns whether the write succeeded.
        SharedPreferences share = context.getSharedPreferences(USERFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString("tcsdkpayactivity", msg);
        return edit.commit();
    }

    public static String getActivity(Context context) {
        SharedPreferences share = context.getSharedPreferences(USERFILE, Context.MODE_PRIVATE);
        // A key that was never saved returns the default "", so callers always get a non-null
        // string.
        String msg = share.getString("tcsdkpayactivity", "");
        if (msg != null) {
            return msg;
        } else {
            return "";
        }
    }
    /**
     * 储存包名
     */
    public static boolean savePackageName(Context context, String msg) {
        SharedPreferences share = context.getSharedPreferences(USERFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString("tcsdkpaypackageName", msg);
        return edit.commit();
    }

    public static String getPackageName(Context context) {
        SharedPreferences share = context.getSharedPreferences(USERFILE, Context.MODE_PRIVATE);
        String msg = share.getString("tcsdkpaypackageName", "");
        if (msg != null) {
            return msg;
        } else {
            return "";
        }
    }
}
