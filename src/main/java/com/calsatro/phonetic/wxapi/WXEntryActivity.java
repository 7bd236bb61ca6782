/*
 * Receives the WeChat SDK's replies for login authorisation and sharing, and sends the user back
 * to LoginActivity. onCreate and onNewIntent hand the incoming intent to the SDK, which calls
 * onResp. For an authorisation reply, the state must equal the m_WXstate held on
 * MyApplication.m_User. A "UserLogin" state swaps the code for an access token over HTTP and
 * stores the openid. A "ReLogin" state sends the code to wxfindpay, whose reply arrives on
 * userHandler as message 122.
 */
package com.calsatro.phonetic.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.calsatro.phonetic.BaseActivity;
import com.calsatro.phonetic.DataSave;
import com.calsatro.phonetic.LoginActivity;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.application.NewUserInfo;
import com.calsatro.phonetic.entity.AccessToken;
import com.calsatro.phonetic.http.AsyncHttpPost;
import com.calsatro.phonetic.user.SelectUserDialog;
import com.calsatro.phonetic.util.SharedUtils;
import com.calsatro.phonetic.view.ToastMaker;

import org.json.JSONArray;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * Static and reassigned on every onCreate; onNewIntent relies on onCreate having set it first.
     */
    public static IWXAPI WXapi;
    private AccessToken accessToken;    //微信返回的授权口令
    /**
     * Bound to the main looper so the toasts, dialog and activity starts run on the UI thread
     * whichever thread AsyncHttpPost posts from.
     */
    Handler userHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // Any code other than 122 counts as a failed lookup and closes this activity.
                if (msg.what == 122) {
                    JSONArray userauth = (JSONArray) msg.obj;
                    boolean bexit = false;
                    if (userauth != null) {
                        // 查找是否存在已付费且有效期大于0的账号
                        for (int i = 0; i < userauth.length(); i++) {
                            // Each entry is read as a pair: pay at index 0 and expiretime at index
                            // 1, each defaulting to 0; for [[0,5],[1,30]] the second entry matches
                            // and the loop stops.
                            JSONArray auth = userauth.optJSONArray(i);
                            int pay = auth.optInt(0, 0);
                            int expiretime = auth.optInt(1, 0);
                            if (pay > 0 && expiretime > 0) {
                                bexit = true;
                                break;
                            }
                        }
                    }
                    if (bexit) { //选择弹出框
                        // The dialog gets the whole list, not only the entry that matched.
                        SelectUserDialog selectUserDialog = new SelectUserDialog(WXEntryActivity.this, userauth);
                        selectUserDialog.Show();
                    }else{
                        ToastMaker.showLongToast("登录成功。您还没有付费，将以访客（Guest）身份使用App。");
                        // Clears the stored ads value and closes every tracked activity, then
                        // starts a fresh LoginActivity as a guest.
                        SharedUtils.putAppAds(getApplicationContext(), "");
                        MyApplication.getInstance().finishAllActivity();
                        final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                } else {
                    ToastMaker.showShortToast("微信获取信息失败。");
                    finish();
                }
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXapi = WXAPIFactory.createWXAPI(this, DataSave.wx_app_id, true);
        WXapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WXapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // A non-zero errCode, such as a cancelled or refused request, closes the activity without
        // a message.
        if (resp.errCode != 0) {
            finish();
        } else {
            int type = resp.getType();
            switch (type) {
                case 1: // 授权登录
                    NewUserInfo userinfo = MyApplication.m_User;
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    String respstate = authResp.state;
                    String respcode = authResp.code;
                    // The reply's state must match the one stored on the user before the request;
                    // only then does processing continue past this check.
                    if (respstate.equals(userinfo.m_WXstate)) {
                    } else {
                        ToastMaker.showShortToast("微信验证失败。");
                        finish();
                        break;
                    }
                    // "UserLogin" is tested first, so a state containing both markers goes to the
                    // token exchange; a state containing neither leads to no further action.
                    if (respstate.contains("UserLogin")) {
                        RequestParams params = new RequestParams();
                        // These four body fields form the standard WeChat OAuth code-for-token
                        // request.
                        params.addBodyParameter("appid", DataSave.wx_app_id + "");
                        params.addBodyParameter("secret", "" + DataSave.wx_app_secret);
                        params.addBodyParameter("code", "" + ((SendAuth.Resp) resp).code);
                        params.addBodyParameter("grant_type", "authorization_code");
                        getWXAccesssToken(params);
                    } else {
                        if (respstate.contains("ReLogin")) {  //重新登录
                            AsyncHttpPost.getInstance(userHandler).wxfindpay(respcode);
                        }
                    }
                    break;
                case 2: // 分享
                    ToastMaker.showShortToast("分享成功");
                    finish();
                    break;
            }
        }
    }

    //从微信获取openid
    private void getWXAccesssToken(RequestParams params) {
        // WeChat's OAuth endpoint, which answers with JSON that is parsed into AccessToken.
        params.setUri("https://api.weixin.qq.com/sns/oauth2/access_token");

        x.http().post(params,
                new Callback.CacheCallback<String>() {

                    private boolean hasError = false;
                    private String result = null;

                    @Override
                    public boolean onCache(String result) {
                        // Returning false ignores any cached reply, so the POST always goes to the
                        // network.
                        return false; // true: 信任缓存数据, 不在发起网络请求; false不信任缓存数据.
                    }

                    @Override
                    public void onSuccess(String result) {
                        // A null body or a reply without an openid falls to the failure branch.
                        accessToken = result == null ? null : JSON.parseObject(result, AccessToken.class);
                        if (accessToken != null && !TextUtils.isEmpty(accessToken.getOpenid())) {
                            this.result = result;
                            ToastMaker.showLongToast("微信授权已成功，正在为您跳转...");
                            // The openid is persisted before the restart so the new LoginActivity
                            // can read it.
                            SharedUtils.putWXOpenId(getApplicationContext(), accessToken.getOpenid());
                            SharedUtils.putAppAds(getApplicationContext(), "");
                            // Waits 1500 ms with the success toast showing, then closes this and
                            // all other tracked activities and starts LoginActivity.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    finish();
                                    MyApplication.getInstance().finishAllActivity();
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    startActivity(intent);
                                }
                            }, 1500);
                        } else {
                            ToastMaker.showShortToast("微信认证失败！");
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Any request error shows the exception message and closes this activity.
                        hasError = true;
                        Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        finish();
                        if (ex instanceof HttpException) { // 网络错误
                            HttpException httpEx = (HttpException) ex;
                            int responseCode = httpEx.getCode();
                            String responseMsg = httpEx.getMessage();
                            String errorResult = httpEx.getResult();
                        }
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                        // Cancellation only shows a toast and leaves the activity open.
                        Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFinished() {
                    }

                });

    }
}
