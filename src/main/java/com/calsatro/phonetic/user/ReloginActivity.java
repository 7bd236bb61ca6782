/*
 * Offers a new WeChat sign-in and, on the button, sends a WeChat authorisation request carrying a
 * fresh state string.
 */
package com.calsatro.phonetic.user;

import android.view.View;

import com.calsatro.phonetic.DataSave;
import com.calsatro.phonetic.R;
import com.calsatro.phonetic.TextPageActivity;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.util.Transformfunc;
import com.calsatro.phonetic.view.ToastMaker;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.xutils.view.annotation.Event;

/** Signs in again through WeChat; WXEntryActivity takes the answer. */
public class ReloginActivity extends TextPageActivity {
    @Override
    protected void initView() {
        title_tv.setText("重新登录");
        content_tv.setText("使用微信重新登录，可找回已付费的账号。");
        action_bt.setText("微信登录");
        action_bt.setVisibility(View.VISIBLE);
    }

    @Event(R.id.action_bt)
    private void login(View view) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, DataSave.wx_app_id, true);
        // The state is set before the install check, so it changes even when no request goes out.
        // The same value travels as req.state.
        MyApplication.m_User.m_WXstate = "ReLogin" + Transformfunc.getNumSmallLetter(8);
        if (!api.isWXAppInstalled()) {
            ToastMaker.showShortToast("您尚未安装微信，请安装微信后再试。");
            return;
        }
        // Registers the app id with WeChat before sendReq, so the request goes out under that id.
        api.registerApp(DataSave.wx_app_id);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = MyApplication.m_User.m_WXstate;
        api.sendReq(req);
    }
}
