/*
 * Shows a book's price and activation state and lets the user buy it by Alipay, WeChat Pay or a
 * QR-code screen. onCreate asks the server for book data, and bookHandler fills the views and
 * wires the buy buttons from the reply. A button click creates a server order whose reply reaches
 * payHandler or payHandler2, which start the Alipay SDK on a worker thread or send a WeChat
 * PayReq. Alipay results come back through mHandler, and the order status query that follows ends
 * in activeHandler or activeHandler3. Those mark the book as bought with status "1" in SharedUtils
 * and restart the app flow. All handlers use the main looper, so they may touch views directly,
 * and they share thisBook, paymian, myuser and the stored trade number.
 */
package com.calsatro.phonetic.alipay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.calsatro.phonetic.BaseActivity;
import com.calsatro.phonetic.DataSave;
import com.calsatro.phonetic.LoginActivity;
import com.calsatro.phonetic.MainActivity;
import com.calsatro.phonetic.R;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.application.NewUserInfo;
import com.calsatro.phonetic.book.Book;
import com.calsatro.phonetic.http.AsyncHttpPost;
import com.calsatro.phonetic.util.SharedUtils;
import com.calsatro.phonetic.view.BaseDialog;
import com.calsatro.phonetic.view.ToastMaker;
import com.calsatro.phonetic.wxapi.WxPay;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pay_main)
public class PayDemoActivity extends BaseActivity {
    /**
     * What codes for mHandler: SDK_PAY_FLAG carries a PayTask.payV2 result map, and SDK_AUTH_FLAG
     * carries an auth result map for AuthResult.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    /**
     * Holds the last WeChat request built by genPayReq, which sendPayReq then sends.
     */
    PayReq req;

    /**
     * Set by payHandler on code 9. The payment confirmation dialog reads its out_trade_no later,
     * to query old users' orders.
     */
    private PayMian paymian;

    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.left_ll)
    private LinearLayout left_ll;
    @ViewInject(R.id.tv1)
    private TextView tv1;
    @ViewInject(R.id.tv3)
    private TextView tv3;
    @ViewInject(R.id.tv4)
    private TextView tv4;
    @ViewInject(R.id.tv5)
    private TextView tv5;

    @ViewInject(R.id.bt1)
    private Button bt1;
    @ViewInject(R.id.bt4)
    private Button bt4;
    @ViewInject(R.id.bt6)
    private Button bt6;

    @ViewInject(R.id.price_ll)
    private LinearLayout price_ll;
    @ViewInject(R.id.llfeature1)
    private LinearLayout llfeature1;
    @ViewInject(R.id.tvfeature1)
    private TextView tvfeature1;
    @ViewInject(R.id.llfeature2)
    private LinearLayout llfeature2;
    @ViewInject(R.id.tvfeature2)
    private TextView tvfeature2;
    @ViewInject(R.id.llfeature3)
    private LinearLayout llfeature3;
    @ViewInject(R.id.tvfeature3)
    private TextView tvfeature3;
    @ViewInject(R.id.llfeature4)
    private LinearLayout llfeature4;
    @ViewInject(R.id.tvfeature4)
    private TextView tvfeature4;
    @ViewInject(R.id.llfeature5)
    private LinearLayout llfeature5;
    @ViewInject(R.id.tvfeature5)
    private TextView tvfeature5;

    /**
     * The book on show. bookHandler sets it, init and onResume read it, and the button listeners
     * read it when clicked, so they see its latest value.
     */
    private Book thisBook;
    /**
     * The "confirming" wait dialog shown after a 9000 Alipay status. It is dismissed before the
     * yes/no confirmation appears.
     */
    private Dialog dialog2;
    /**
     * Captured once when the activity is created. If MyApplication.m_User is later given a new
     * object, this field still points to the old one. Its m_olduser flag picks the old or new
     * server API throughout.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    // IWXAPI 是第三方app和微信通信的openapi接口
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);


    /**
     * Gets Alipay SDK results posted from payV2 or the code-110 worker thread. Because it runs on
     * the main looper, it may open dialogs.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // A 9000 status does not activate anything locally. It only starts a
                        // 3-second wait, then asks the user to confirm, so the server can be
                        // queried for the real order state.
                        dialog2 = showWaitDialog("支付结果确认中...", false, null);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog2 != null && dialog2.isShowing()) {
                                    dialog2.dismiss();
                                }
                                // Pressing "是" queries the server: old users get queryorder3 with
                                // the trade number kept in paymian, and new users get
                                // new_aliqueryorder with the current book id. Both replies go to
                                // activeHandler3. Pressing "否" only closes the dialog.
                                BaseDialog.getDialog(PayDemoActivity.this, "支付结果确认", "是否完成了支付？", null, "是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (myuser.m_olduser) {
                                            AsyncHttpPost.getInstance(activeHandler3)
                                                    .queryorder3(SharedUtils.getUserId(PayDemoActivity.this), "382", "382", paymian.getOut_trade_no());
                                        } else {
                                            AsyncHttpPost.getInstance(activeHandler3).new_aliqueryorder(myuser.m_CurBookid);
                                        }
                                    }
                                }, "否", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }
                        }, 3000);
                    } else {
                        // Every status other than 9000 takes this branch, failures included, so
                        // the toast always says the user cancelled.
                        ToastMaker.showShortToast("您取消了支付");
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    // Authorisation counts as successful only when both values match: resultStatus
                    // "9000" and result code "200". The result object's string form is appended to
                    // the alert text.
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        showAlert(PayDemoActivity.this, getString(R.string.auth_success) + authResult);
                    } else {
                        // 其他状态值则为授权失败
                        showAlert(PayDemoActivity.this, getString(R.string.auth_failed) + authResult);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Handles the book-data reply from onCreate. Code 1 carries a List<Book> and runs init, code
     * 106 carries a JSONArray and fills the whole page here, and any other code shows a
     * load-failure toast.
     */
    Handler bookHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            // Closes the "loading" dialog from onCreate before any branch runs, so it closes on
            // failure too. The field dialog comes from BaseActivity.
            PayDemoActivity.this.dialog.dismiss();
            if (msg.what == 1) {
                // Any list that is not exactly one book is dropped without a message, and the page
                // stays unfilled.
                List<Book> moreBooks = (List<Book>) msg.obj;
                if (moreBooks.size() != 1) {
                    return;
                }
                thisBook = moreBooks.get(0);
                if (thisBook != null) {
                    SharedUtils.putBook(PayDemoActivity.this, JSON.toJSONString(thisBook));
                    SharedUtils.putBookId(getBaseContext(), thisBook.getId());
                    init();
                }
            } else if (msg.what == 106) {
                // Reply layout by index: 0 id, 1 list price, 2 sale price, 3 detail HTML, 4 ad
                // text, 5 paid amount or status, 6 pay date, 7 valid-until date. A missing sale
                // price becomes "9999", so the item shows ￥99.99 rather than free.
                JSONArray payList = (JSONArray) msg.obj;
                if (payList != null) {
                    tvfeature1.setVisibility(View.VISIBLE);
                    tvfeature2.setVisibility(View.VISIBLE);
                    tvfeature3.setVisibility(View.VISIBLE);
                    tvfeature4.setVisibility(View.VISIBLE);
                    tvfeature5.setVisibility(View.VISIBLE);
                    // Starts from the book saved earlier, so that fields this reply lacks, such as
                    // name, grade and semester, stay filled. A new Book is the fallback when
                    // nothing parses.
                    thisBook = JSON.parseObject(SharedUtils.getBook(PayDemoActivity.this), Book.class);
                    if (thisBook == null) {
                        thisBook = new Book();
                    }
                    thisBook.setId(payList.optString(0, "0"));
                    thisBook.setPrice(payList.optString(1, "0"));
                    thisBook.setSale_price(payList.optString(2, "9999"));
                    thisBook.setDetail(payList.optString(3, ""));
                    thisBook.setAd_info(payList.optString(4, ""));
                    int status = payList.optInt(5, -1);
                    String paydate = payList.optString(6, "");
                    String referdate = payList.optString(7, "");
                    // A value of 0 or more means the book is bought, and it is taken as the amount
                    // paid in hundredths. For example, 1990 gives "支付金额：￥19.90". This replaces the
                    // ad text, so its "\r\n" lines become the feature rows below.
                    if (status >= 0) {
                        //已购买
                        thisBook.setAd_info(String.format(Locale.getDefault(), "本书您已购买。\r\n支付金额：￥%.2f\r\n支付时间：%s\r\n有效日期：%s", status / 100.0, paydate, referdate));
                        thisBook.setActive(true);
                    }
                    // The status flag is saved before the save of the book JSON. Both are later
                    // read by the click listeners and by init or onResume on later runs.
                    SharedUtils.putBookStatus(PayDemoActivity.this, thisBook.isActive() ? "1" : "0");
                    SharedUtils.putBook(PayDemoActivity.this, JSON.toJSONString(thisBook));
                    SharedUtils.putBookId(PayDemoActivity.this, thisBook.getId());
                    String bname = thisBook.getName() + " " + thisBook.getGrade() + " " + thisBook.getSemester();
                    tv1.setText(bname);
                    // The struck-through list price shows only when it beats the sale price by
                    // more than 49 hundredths. For example, price 3000 and sale 2950 show it (3000
                    // > 2999), while 2990 and 2950 hide it. A price that is not an integer string
                    // throws NumberFormatException here.
                    if (Integer.parseInt(thisBook.getPrice()) > (Integer.parseInt(thisBook.getSale_price()) + 49)) {
                        tv3.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置横线
                        tv3.setText(String.format(Locale.getDefault(), "定价：￥%.2f", Float.parseFloat(thisBook.getPrice()) / 100.0));
                        tv3.setVisibility(View.VISIBLE);
                    } else {
                        tv3.setVisibility(View.GONE);
                    }
                    // Prices are kept as whole hundredths in strings. For example, "2950" is shown
                    // as ￥29.50.
                    tv4.setText(String.format(Locale.getDefault(), "￥%.2f", Float.parseFloat(thisBook.getSale_price()) / 100.0));
                    if (thisBook.getDetail() != null) {
                        tv5.setText(Html.fromHtml(thisBook.getDetail()));
                    }
                    // AD information
                    String[] adall = thisBook.getAd_info().split("\r\n");
                    //first feature
                    if (adall.length > 0) {
                        // The ad text is split on "\r\n" to fill at most five feature rows, and
                        // any extra lines are ignored. An empty ad text still splits into one
                        // empty element, so row one is shown blank.
                        llfeature1.setVisibility(View.VISIBLE);
                        tvfeature1.setText(adall[0]);
                    } else {
                        llfeature1.setVisibility(View.GONE);
                    }
                    //second feature
                    if (adall.length > 1) {
                        llfeature2.setVisibility(View.VISIBLE);
                        tvfeature2.setText(adall[1]);
                    } else {
                        llfeature2.setVisibility(View.GONE);
                    }
                    //3rd feature
                    if (adall.length > 2) {
                        llfeature3.setVisibility(View.VISIBLE);
                        tvfeature3.setText(adall[2]);
                    } else {
                        llfeature3.setVisibility(View.GONE);
                    }
                    //4th feature
                    if (adall.length > 3) {
                        llfeature4.setVisibility(View.VISIBLE);
                        tvfeature4.setText(adall[3]);
                    } else {
                        llfeature4.setVisibility(View.GONE);
                    }
                    //5th feature
                    if (adall.length > 4) {
                        llfeature5.setVisibility(View.VISIBLE);
                        tvfeature5.setText(adall[4]);
                    } else {
                        llfeature5.setVisibility(View.GONE);
                    }
                    // A stored status of "1" or an active book greys out bt1, hides bt4 and the
                    // price block, and renames bt6. The bt6 label then tells its click listener
                    // which action to take.
                    if (SharedUtils.getBookStatus(PayDemoActivity.this).equals("1") || thisBook.isActive()) {
                        bt1.setBackgroundColor(getResources().getColor(R.color.light_gray));
                        bt1.setText("已激活");
                        bt4.setVisibility(View.GONE);
                        bt6.setText("打分支持");
                        price_ll.setVisibility(View.GONE);
                    } else {
                        bt6.setText("扫码支付");
                        price_ll.setVisibility(View.VISIBLE);
                    }
                    // Both buy buttons check ownership again at click time, then call payorder
                    // with channel 1 for bt1 and 0 for bt4. Replies go to payHandler as code 109
                    // or 110.
                    bt1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SharedUtils.getBookStatus(PayDemoActivity.this).equals("1") || thisBook.isActive()) {
                                ToastMaker.showShortToast("本用户已经购买此书，请勿重复购买。");
                            } else {
                                AsyncHttpPost.getInstance(payHandler).payorder(1, thisBook.getId(), thisBook.getSale_price());
                            }
                        }
                    });
                    bt4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SharedUtils.getBookStatus(PayDemoActivity.this).equals("1") || thisBook.isActive()) {
                                ToastMaker.showShortToast("本用户已经购买此书，请勿重复购买。");
                            } else {
                                AsyncHttpPost.getInstance(payHandler).payorder(0, thisBook.getId(), thisBook.getSale_price());
                            }
                        }
                    });
                    bt6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // bt6 works in two modes based on its current label: while unpaid it
                            // opens PayByQrcodeActivity, and once bought it opens the app-store
                            // page.
                            if ("扫码支付".equals(bt6.getText().toString())) {
                                if (SharedUtils.getBookStatus(PayDemoActivity.this).equals("1") || thisBook.isActive()) {
                                    ToastMaker.showShortToast("本用户已经购买此书，请勿重复购买。");
                                } else {
                                    Intent intent = new Intent(PayDemoActivity.this, PayByQrcodeActivity.class);
                                    startActivity(intent);
                                }
                            } else {
                                try {
                                    // If no app can handle this market: URI, startActivity throws,
                                    // and the catch turns that into a toast.
                                    Uri uri = Uri.parse("market://details?id=com.calsatro.phonetic");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    PayDemoActivity.this.startActivity(intent);
                                } catch (Exception e) {
                                    ToastMaker.showShortToast("您的手机没有安装Android应用市场");
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            } else {
                ToastMaker.showShortToast("获取课本失败！");
            }
        }
    };
    /**
     * Handles order-creation replies: code 9 is an Alipay order in a PayMian object, 109 a WeChat
     * prepay reply, and 110 an Alipay order string. Any other code shows "订单异常".
     */
    Handler payHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            if (msg.what == 9) {
                paymian = (PayMian) msg.obj;
                // The trade number is saved to SharedUtils before payment starts, so init and
                // onResume can query the order later even if the activity is recreated.
                if (paymian.getPayInfo() != null && !paymian.getPayInfo().equals("")) {
                    SharedUtils.putOut_trade_no(PayDemoActivity.this, paymian.getOut_trade_no());
                    payV2(paymian.getPayInfo());
                }
            } else if (msg.what == 109) {
                // Reply layout: 0 result code, where 0 means success, 1 "success" text, 2 trade
                // number, 3 WeChat JSON. If either of the first two checks fails, nothing happens
                // and no message is shown.
                JSONArray payArray = (JSONArray) msg.obj;
                int success = payArray.optInt(0, -1);
                String info = payArray.optString(1, "");
                if (success == 0 && info.equals("success")) {
                    myuser.m_CurTradeNo = payArray.optString(2, "");
                    JSONObject wxJson = payArray.optJSONObject(3);
                    if (wxJson == null) {
                        return;
                    }
                    // A missing return_code or result_code counts as "SUCCESS". Only an explicit
                    // other value shows the error text from the server, or the default message.
                    if (wxJson.optString("return_code", "SUCCESS").equals("SUCCESS")) {
                        if (wxJson.optString("result_code", "SUCCESS").equals("SUCCESS")) {
                            // The installed-app check comes before building the request, so a
                            // device without WeChat gets a toast rather than a request that cannot
                            // be sent.
                            if (!msgApi.isWXAppInstalled()) {
                                ToastMaker.showShortToast("您尚未安装微信，请安装微信后再试。");
                                return;
                            }
                            // Copies the server's signed fields one for one, packageValue
                            // included. This differs from genPayReq, which hard-codes the package
                            // value.
                            PayReq request = new PayReq();
                            request.appId = wxJson.optString("appid");
                            request.nonceStr = wxJson.optString("noncestr");
                            request.packageValue = wxJson.optString("package");
                            request.partnerId = wxJson.optString("partnerid");
                            request.prepayId = wxJson.optString("prepayid");
                            request.timeStamp = wxJson.optString("timestamp");
                            request.sign = wxJson.optString("sign");
                            msgApi.sendReq(request);
                        } else {
                            ToastMaker.showShortToast(wxJson.optString("err_code_des", "微信支付失败。"));
                        }
                    } else {
                        ToastMaker.showShortToast(wxJson.optString("return_msg", "微信支付调用返回错误。"));
                    }
                }
            } else if (msg.what == 110) {
                // Reply layout: 0 trade number, 1 signed order string. A missing order string
                // defaults to "FAIL" and aborts without a message.
                JSONArray payArray = (JSONArray) msg.obj;
                String outTradeNo = payArray.optString(0, "");
                final String orderInfo = payArray.optString(1, "FAIL");
                if (orderInfo.equals("FAIL")) {
                    return;
                }
                // The trade number goes only to myuser.m_CurTradeNo, not to SharedUtils. New users
                // later confirm through new_aliqueryorder with the current book id.
                myuser.m_CurTradeNo = outTradeNo;
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(PayDemoActivity.this);
                        Map<String, String> result = alipay.payV2(orderInfo, true);

                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                };
                // Runs the same blocking PayTask call as payV2 on a worker thread. The result
                // returns to the main thread through mHandler as SDK_PAY_FLAG.
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            } else {
                ToastMaker.showShortToast("订单异常！");
            }
        }
    };
    /**
     * Gets unifiedorder replies for the WeChat button: code 24 carries a WxPay order that is saved
     * and sent to WeChat, and code -24 shows an error toast.
     */
    Handler payHandler2 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            if (msg.what == 24) {
                WxPay order = (WxPay) msg.obj;
                // The order is dropped if no book has loaded yet. Without a book, the order id is
                // not saved and no request is sent.
                if (thisBook == null || order == null) {
                    return;
                }
                SharedUtils.putOut_trade_no(PayDemoActivity.this, order.getOut_trade_no());
                genPayReq(order);
            } else if (msg.what == -24) {
                ToastMaker.showShortToast("订单异常！");
            }
        }
    };
    /**
     * Gets the queryorder result for trade numbers without "ali". Code 37 marks the book bought,
     * opens MainActivity and closes every activity the application tracks; any other code only
     * shows an error.
     */
    Handler activeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            if (msg.what == 37) {
                SharedUtils.putBookStatus(PayDemoActivity.this, "1");
                ToastMaker.showLongToast("已成功激活，感谢您的使用！");
                Intent intent = new Intent(PayDemoActivity.this, MainActivity.class);
                startActivity(intent);
                MyApplication.getInstance().finishAllActivity();
            } else {
                ToastMaker.showLongToast("支付返回数据出错，请稍后再试。");
            }
        }
    };
    /**
     * Gets results of queryorder3 (code 10) and new_aliqueryorder (code 108). Code 10 works like
     * activeHandler's success path.
     */
    Handler activeHandler3 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            // On success, the status is saved before the activity switch, so the new screens
            // already read the book as activated.
            if (msg.what == 10) {
                SharedUtils.putBookStatus(PayDemoActivity.this, "1");
                ToastMaker.showLongToast("已成功激活，感谢您的使用！");
                Intent intent = new Intent(PayDemoActivity.this, MainActivity.class);
                startActivity(intent);
                MyApplication.getInstance().finishAllActivity();
            } else if (msg.what == 108) {
                JSONArray payInfo = (JSONArray) msg.obj;
                boolean isSuccess = false;
                if (payInfo != null) {
                    String status = payInfo.optString(0, "");
                    // Any of the three status strings counts as paid. On every code-108 reply,
                    // paid or not, the app ads are cleared, all activities are closed and
                    // LoginActivity is started.
                    if (status.equals("TRADE_SUCCESS") || status.equals("TRADE_FINISHED") || status.equals("SUCCESS")) {
                        isSuccess = true;
                        SharedUtils.putBookStatus(PayDemoActivity.this, "1");
                        ToastMaker.showLongToast("已成功激活，感谢您的使用！");
                    }
                }
                if (!isSuccess) {
                    ToastMaker.showLongToast("支付出现问题，请稍后再试。");
                }
                SharedUtils.putAppAds(PayDemoActivity.this, "");
                MyApplication.getInstance().finishAllActivity();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
            } else {
                ToastMaker.showLongToast("支付返回数据出错，请稍后再试。");
            }
        }
    };

    /**
     * Sets up WeChat, shows the loading dialog and asks for book data. Only bookHandler removes
     * that dialog, so a user without a valid book id keeps it on screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the app id with the WeChat API once here. sendPayReq registers again before
        // every send.
        msgApi.registerApp(DataSave.wx_app_id);
        title_tv.setText("APP激活");
        // Feature texts start invisible so no empty rows flash before data arrives. The code-106
        // branch makes them visible again.
        dialog = showWaitDialog("数据加载中...", false, null);
        tvfeature1.setVisibility(View.INVISIBLE);
        tvfeature2.setVisibility(View.INVISIBLE);
        tvfeature3.setVisibility(View.INVISIBLE);
        tvfeature4.setVisibility(View.INVISIBLE);
        tvfeature5.setVisibility(View.INVISIBLE);
        // Old users get the book list for their user id plus "382", answered as code 1. New users
        // get bookdetail for m_CurBookid, answered as code 106. A book id of 0 or less skips the
        // request.
        if (myuser.m_olduser) {
            AsyncHttpPost.getInstance(bookHandler).books(SharedUtils.getUserId(this),
                    "382");
        } else {
            if (myuser.m_CurBookid > 0) {
                AsyncHttpPost.getInstance(bookHandler).bookdetail(String.valueOf(myuser.m_CurBookid));
            } else {
                ToastMaker.showShortToast("书本信息无效，请退出App后重试。");
            }
        }
    }

    /**
     * Fills the page from a code-1 book. First it replaces null fields with "" or "0", so the
     * parsing and string building below never see null.
     */
    private void init() {
        if (thisBook == null) {
            return;
        }
        if (thisBook.getGrade() == null) {
            thisBook.setGrade("");
        }
        if (thisBook.getSemester() == null) {
            thisBook.setSemester("");
        }
        if (thisBook.getPublisher() == null) {
            thisBook.setPublisher("");
        }
        if (thisBook.getAd_info() == null) {
            thisBook.setAd_info("");
        }
        if (thisBook.getDetail() == null) {
            thisBook.setAd_info("");
        }
        if (thisBook.getPrice() == null) {
            thisBook.setPrice("0");
        }
        if (thisBook.getSale_price() == null) {
            thisBook.setSale_price("0");
        }
        // This path shows the app name as the title, where the code-106 path shows the book name,
        // grade and semester.
        tv1.setText(getString(R.string.app_name));
        tv3.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置横线
        // The price is shown as whole units and remainder from hundredths. For example, "1990"
        // gives "定价:19.90".
        tv3.setText("定价:" + Integer.parseInt(thisBook.getPrice()) / 100 + "." + Integer.parseInt(thisBook.getPrice()) % 100);
        tv4.setText(Integer.parseInt(thisBook.getSale_price()) / 100 + "." + Integer.parseInt(thisBook.getSale_price()) % 100);
        if (thisBook.getDetail() != null) {
            tv5.setText(DataSave.fromHtml(thisBook.getDetail()));
        }
        // An active book saves status "1". Otherwise a trade number saved from an earlier payment
        // starts a status query: one containing "ali" goes through queryorder3 to activeHandler3,
        // and the rest go through queryorder to activeHandler.
        if (thisBook.isActive()) {
            SharedUtils.putBookStatus(this, "1");
        } else {
            if (!SharedUtils.getBookStatus(this).equals("1")) {
                if (SharedUtils.getOut_trade_no(this).length() > 0) {
                    if (SharedUtils.getOut_trade_no(this).contains("ali")) {
                        AsyncHttpPost.getInstance(activeHandler3)
                                .queryorder3(SharedUtils.getUserId(this),
                                        thisBook.getId(), "382", SharedUtils
                                        .getOut_trade_no(this));
                    } else {
                        AsyncHttpPost.getInstance(activeHandler)
                                .queryorder(SharedUtils.getUserId(this),
                                        thisBook.getId(),
                                        "382",
                                        SharedUtils.getOut_trade_no(this));
                    }
                }
            }
        }
        // Unless the book is already bought, the buttons are wired here to unifiedorder3 (Alipay,
        // to payHandler code 9) and unifiedorder (WeChat, to payHandler2 code 24). Each call
        // replaces any click listener set on these buttons before.
        if (SharedUtils.getBookStatus(this).equals("1") || thisBook.isActive()) {
            bt1.setBackgroundColor(getResources().getColor(R.color.light_gray));
            bt1.setText("已激活");
            bt4.setVisibility(View.GONE);
            price_ll.setVisibility(View.GONE);
        } else {
            bt1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AsyncHttpPost.getInstance(payHandler).unifiedorder3(
                            SharedUtils.getUserId(PayDemoActivity.this),
                            thisBook.getId(),
                            "382");
                }
            });
            bt4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AsyncHttpPost.getInstance(payHandler2).unifiedorder(
                            SharedUtils.getUserId(PayDemoActivity.this),
                            thisBook.getId(),
                            "382");
                }
            });
        }
    }

    //   ImmersionBar有关设置
    @Override
    protected void initImmersionBar() {
        // Keeps the toolbar clear of the status bar and lets the layout adjust when the keyboard
        // opens.
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    /**
     * Checks again on every return to the screen, for example after the payment app closes. It
     * only does this once a book has loaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (thisBook != null) {
            if (thisBook.isActive()) {
                SharedUtils.putBookStatus(this, "1");
            } else {
                // Unlike init, this query runs only for old users, and only while the status is
                // not "1" and a trade number is stored. The "ali" check picks the query and its
                // handler the same way init does.
                if (myuser.m_olduser && (!SharedUtils.getBookStatus(this).equals("1")) && (SharedUtils.getOut_trade_no(this).length() > 0)) {
                    if (SharedUtils.getOut_trade_no(this).contains("ali")) {
                        AsyncHttpPost.getInstance(activeHandler3)
                                .queryorder3(SharedUtils.getUserId(this),
                                        thisBook.getId(), "382", SharedUtils
                                        .getOut_trade_no(this));
                    } else {
                        AsyncHttpPost.getInstance(activeHandler)
                                .queryorder(SharedUtils.getUserId(this),
                                        thisBook.getId(),
                                        "382",
                                        SharedUtils.getOut_trade_no(this));
                    }
                }
            }
        }
    }

    /**
     * Adds the back action. For old users it also sets the activated look or wires the buy
     * buttons, passing "382" in both the book-id and the other position. If init runs later, its
     * listeners replace these.
     */
    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayDemoActivity.this.finish();
            }
        });
        if (myuser.m_olduser) {
            if (SharedUtils.getBookStatus(this).equals("1")) {
                bt1.setBackgroundColor(getResources().getColor(R.color.light_gray));
                bt1.setText("已激活");
                bt4.setVisibility(View.GONE);
            } else {
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AsyncHttpPost.getInstance(payHandler).unifiedorder3(
                                SharedUtils.getUserId(PayDemoActivity.this),
                                "382",
                                "382");
                    }
                });
                bt4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AsyncHttpPost.getInstance(payHandler2).unifiedorder(
                                SharedUtils.getUserId(PayDemoActivity.this),
                                "382",
                                "382");
                    }
                });

            }
        }
    }

    /**
     * Registers the app id again before each send, then sends the request that genPayReq last
     * built.
     */
    private void sendPayReq() {
        msgApi.registerApp(DataSave.wx_app_id);
        msgApi.sendReq(req);
    }

    /**
     * Builds a WeChat PayReq from the server's WxPay order and sends it at once. The timestamp is
     * turned into a string by concatenation.
     */
    private void genPayReq(WxPay myxpay) {
        req = new PayReq();
        req.appId = myxpay.getAppid();
        req.partnerId = myxpay.getPartnerid();
        req.prepayId = myxpay.getPrepayid();
        // The package value is fixed here and not taken from the order.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = myxpay.getNoncestr();
        req.timeStamp = myxpay.getTimestamp() + "";
        req.sign = myxpay.getSign();
        sendPayReq();
    }

    /**
     * 支付宝支付业务
     */
    public void payV2(final String orderInfo) {
        // PayTask.payV2 blocks until the Alipay flow returns, so it runs on a new thread. The
        // result map is logged, then handed to mHandler on the main looper as SDK_PAY_FLAG.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PayDemoActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Shows a confirm-only alert with no dismiss listener.
     */
    private static void showAlert(Context ctx, String info) {
        showAlert(ctx, info, null);
    }

    /**
     * A null onDismiss means nothing runs when the dialog closes. The positive button only closes
     * it.
     */
    private static void showAlert(Context ctx, String info, DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(ctx).setMessage(info).setPositiveButton(R.string.confirm, null).setOnDismissListener(onDismiss).show();
    }
}
