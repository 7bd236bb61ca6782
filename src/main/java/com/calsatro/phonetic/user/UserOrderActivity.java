/*
 * initView shows a loading text and asks AsyncHttpPost for the current book's detail. The handler
 * on the main looper then replaces that text with the order details, a not-bought note or a
 * failure message.
 */
package com.calsatro.phonetic.user;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calsatro.phonetic.R;
import com.calsatro.phonetic.TextPageActivity;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.http.AsyncHttpPost;

import java.util.Locale;

import org.json.JSONArray;

/** This user's order for the current book, from the back end's book detail (106). */
public class UserOrderActivity extends TextPageActivity {
    @Override
    protected void initView() {
        title_tv.setText("我的订单");
        content_tv.setText("数据加载中...");
        AsyncHttpPost.getInstance(orderHandler).bookdetail(String.valueOf(MyApplication.m_User.m_CurBookid));
    }

    /** 106: [id, price, sale price, detail, features, paid amount or -1, pay date, valid until]. */
    private final Handler orderHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any message other than 106 counts as a failure.
            if (msg.what != 106) {
                content_tv.setText("获取订单失败，请稍后再试。");
                return;
            }
            JSONArray order = (JSONArray) msg.obj;
            // A missing index 5 counts as -1, meaning not bought. Any value of 0 or more means
            // bought and is in hundredths, e.g. 1990 shows ￥19.90.
            int status = order.optInt(5, -1);
            if (status >= 0) {
                content_tv.setText(String.format(Locale.getDefault(), "本书您已购买。\r\n支付金额：￥%.2f\r\n支付时间：%s\r\n有效日期：%s",
                        status / 100.0, order.optString(6, ""), order.optString(7, "")));
            } else {
                content_tv.setText("您还没有购买本书。");
            }
        }
    };
}
