/*
 * A modal loading dialog that shows a message and a spinning image; callers must call show()
 * first, then setAnimation(), and close it with loaddailogClosed(), because the views are only
 * looked up when the first show() runs onCreate.
 */
package com.zalnotec.pay.tcsdkwxpay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class LoadingDialog extends Dialog {

    private RotateAnimation rotate;
    private ImageView imageView;
    private TextView textView;
    private String msg = "加载中···";
    private Context mctx;


    /**
     * The msg passed here replaces the default text before onCreate copies it into the TextView.
     */
    public LoadingDialog(@NonNull Context context, String msg) {
        super(context, R.style.MyDialogStyle);
        mctx = context;
        this.msg = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dailog_loading);
        // The dialog ignores outside touches and the back key, so it only goes away through
        // loaddailogClosed() or dismiss().
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        imageView = findViewById(R.id.dailog_loading_img);
        textView = findViewById(R.id.dailog_loading_msg);

        textView.setText(msg);

    }

    public void loaddailogClosed() {
        dismiss();
        imageView.clearAnimation();
    }
   //自定义旋转效果
    public void setAnimation() {
        // The image turns clockwise about its own centre, one turn every 1500 ms at constant
        // speed, and repeats until loaddailogClosed clears it.
        rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1500);//顺时针转动转动一周的耗时毫秒
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());//匀速
        imageView.setAnimation(rotate);
    }
}
