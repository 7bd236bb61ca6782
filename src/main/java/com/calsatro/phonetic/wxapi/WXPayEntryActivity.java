/*
 * Receives WeChat payment results and confirms the order with the app's own server before
 * activating. A successful reply shows a wait dialog, then after 2000 ms queries the order through
 * AsyncHttpPost. Old users query with their stored user id and out_trade_no, and others with the
 * current book id. The answer comes back on activeHandler: 37 marks the book status "1" and opens
 * MainActivity, and 107 checks for "SUCCESS" then restarts LoginActivity either way.
 */
package com.calsatro.phonetic.wxapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.calsatro.phonetic.DataSave;
import com.calsatro.phonetic.LoginActivity;
import com.calsatro.phonetic.MainActivity;
import com.calsatro.phonetic.R;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.http.AsyncHttpPost;
import com.calsatro.phonetic.util.SharedUtils;
import com.calsatro.phonetic.view.DialogMaker;
import com.calsatro.phonetic.view.ToastMaker;

import org.json.JSONArray;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    /**
     * Holds the wait dialog so the delayed task can dismiss it before the query starts.
     */
    private Dialog dialog2;
    protected Dialog dialog;

    /**
     * Runs on the main looper because it shows toasts and starts activities.
     */
    Handler activeHandler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 37){
                    SharedUtils.putBookStatus(WXPayEntryActivity.this, "1");
                    ToastMaker.showLongToast("已成功激活，感谢您的使用！");
                    Intent intent = new Intent(WXPayEntryActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else if (msg.what == 107) {//查询结果
                    JSONArray orderInfo = (JSONArray) msg.obj;
                    boolean isSuccess = false;
                    if (orderInfo != null) {
                        // Only an exact "SUCCESS" in the first element counts; a missing element
                        // gives "" and is treated as failure.
                        String resultCode = orderInfo.optString(0, "");
                        if(resultCode.equals("SUCCESS")){
                            isSuccess = true;
                            SharedUtils.putBookStatus(WXPayEntryActivity.this, "1");
                            ToastMaker.showLongToast("已成功激活，感谢您的使用！");
                        }
                    }
                    if(!isSuccess){
                        ToastMaker.showLongToast("支付出现问题，请稍后再试。");
                    }
                    // Both outcomes clear the ads value, close all tracked activities and start
                    // LoginActivity.
                    SharedUtils.putAppAds(WXPayEntryActivity.this, "");
                    MyApplication.getInstance().finishAllActivity();
                    finish();
                    final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    // Any other code only shows a toast and leaves this activity open.
                    ToastMaker.showLongToast("支付返回数据出错，请稍后再试。");
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);

        api = WXAPIFactory.createWXAPI(this, DataSave.wx_app_id);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the latest intent for this reused activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Only payment replies are handled; other types leave the activity as it is.
        if (resp.getType() == 5) { // 微信支付结果
            if (resp.errCode != 0) {
                finish();
            } else {
                dialog2 = showWaitDialog("支付结果确认中...", false, null);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (dialog2 != null && dialog2.isShowing()) {
                            dialog2.dismiss();
                        }
                        // The m_olduser flag chooses which order query runs, and so which handler
                        // code the reply uses.
                        if (MyApplication.m_User.m_olduser) {
                            AsyncHttpPost.getInstance(activeHandler).queryorder(SharedUtils.getUserId(WXPayEntryActivity.this), "382", "382", SharedUtils.getOut_trade_no(WXPayEntryActivity.this));
                        } else {
                            AsyncHttpPost.getInstance(activeHandler).new_wxqueryorder(MyApplication.m_User.m_CurBookid);
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * Returns the dialog already showing instead of stacking a second one; its callbacks are
     * empty, so cancel and button presses trigger nothing further here.
     */
    public Dialog showWaitDialog(String text, boolean cancelable, Object keyObj) {
        if (dialog == null || !dialog.isShowing()) {
            dialog = DialogMaker.showCommenWaitDialog(this, text, new DialogMaker.DialogCallBack() {

                @Override
                public void onCancelDialog(Dialog dialog, Object key) {
                }

                @Override
                public void onButtonClicked(Dialog dialog, int result,
                                            Object key) {

                }
            }, cancelable, keyObj);
            return dialog;
        }
        return dialog;
    }

}
