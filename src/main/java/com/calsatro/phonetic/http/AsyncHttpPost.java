/*
 * Client for the back end. Each public method builds a parameter map, signs it, posts it with
 * xUtils and turns the answer into one Message for the handler given to getInstance. The map
 * always starts with user id, device id, app id, time in seconds and an eight-character nonce, and
 * a call's own pairs override those keys. A Reader chosen per call turns the body into a
 * JSONArray, a bean, an ArrayList of beans or the raw text of a paid order. Any error, exception
 * or null result becomes a message whose what is the call's code negated.
 */
package com.calsatro.phonetic.http;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.application.NewUserInfo;
import com.calsatro.phonetic.book.Book;
import com.calsatro.phonetic.entity.Stt;
import com.calsatro.phonetic.entity.Word;
import com.calsatro.phonetic.alipay.PayMian;
import com.calsatro.phonetic.user.Ads;
import com.calsatro.phonetic.user.AppShare;
import com.calsatro.phonetic.user.AppVersion;
import com.calsatro.phonetic.user.BookStatus;
import com.calsatro.phonetic.user.UserInfo;
import com.calsatro.phonetic.util.SharedUtils;
import com.calsatro.phonetic.util.Transformfunc;
import com.calsatro.phonetic.wxapi.WxPay;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * The back end's calls. Each call sends one signed request below MyApplication.server_url and
 * posts one Message to the handler it was made for: on success the code that handler tests,
 * with the JSONArray or entity it reads; on failure the negative of that code.
 */
public class AsyncHttpPost {
    private final Handler handler;

    /**
     * Each getInstance makes a new object bound to one handler; instances share no state.
     */
    private AsyncHttpPost(Handler handler) {
        this.handler = handler;
    }

    public static AsyncHttpPost getInstance(Handler handler) {
        return new AsyncHttpPost(handler);
    }

    /** Reads the answer of a call into what the handler expects; null means the call failed. */
    private interface Reader {
        Object read(String content) throws Exception;
    }

    /**
     * Calls without a special reader parse the body as a JSONArray; a body that is not a JSON
     * array throws and becomes the failure message.
     */
    private static final Reader ARRAY = JSONArray::new;

    private static Reader entity(Class<?> type) {
        return content -> JSON.parseObject(content, type);
    }

    private static Reader list(Class<?> type) {
        // Copied into an ArrayList, so the handler can always cast the object to ArrayList.
        return content -> new ArrayList<>(JSON.parseArray(content, type));
    }

    /** queryorder and queryorder3 answer their code only for a paid order. */
    private static final Reader PAID = content -> JSON.parseObject(content).getBooleanValue("paid") ? content : null;

    /**
     * Pairs are key, value, key, value. A value given for userid replaces the user's m_ID. The i +
     * 1 bound drops a trailing key without a value: with three entries only the first pair is
     * used.
     */
    private static Map<String, String> params(String... pairs) {
        Map<String, String> map = new HashMap<>();
        NewUserInfo user = MyApplication.m_User;
        map.put("userid", String.valueOf(user.m_ID));
        map.put("deviceid", MyApplication.getInstance().m_DeviceID);
        map.put("appid", "com.calsatro.phonetic");
        // Seconds since the epoch, so two calls within one second carry the same time and differ
        // only by the nonce.
        map.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        map.put("nonce", Transformfunc.getNumSmallLetter(8));
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A call whose answer is a JSON array: it carries funcid = what. */
    private void call(String name, int what, Map<String, String> map) {
        // funcid goes into the map before it is signed, so it is part of what Signal receives.
        map.put("funcid", String.valueOf(what));
        call(name, what, map, ARRAY);
    }

    /**
     * Typed calls carry no funcid; only the JSONArray calls and audioscore send one.
     */
    private void call(String name, int what, Map<String, String> map, Reader reader) {
        // The request address is server_url, then the call name, then the parameterString built
        // from the signed map.
        HttpParameterData data = new HttpParameterData(Transformfunc.Signal(map, 1));
        send(new RequestParams(MyApplication.server_url + name + data.parameterString), data, what, reader);
    }

    private void send(RequestParams params, HttpParameterData data, final int what, final Reader reader) {
        // Only a request with a file path becomes multipart, carrying the file plus the format and
        // text body fields.
        if (data.fullname != null && !data.fullname.isEmpty()) {
            params.setMultipart(true);
            params.addBodyParameter(data.filename, new File(data.fullname));
            params.addBodyParameter("format", data.typeofFile);
            params.addBodyParameter("text", data.filetext);
        }
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                HttpRetData ret = new HttpRetData();
                ret.content = result;
                deliver(ret, what, reader);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpRetData ret = new HttpRetData();
                // String.valueOf turns a null exception message into the text null, so deliver
                // still sees a non-empty error.
                ret.err_msg = String.valueOf(ex.getMessage());
                deliver(ret, what, reader);
            }

            // A cancelled request posts nothing, so the handler gets neither code.
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void deliver(HttpRetData ret, int what, Reader reader) {
        Object obj = null;
        // Reading happens only when there is no error text and there is a body. For example, word
        // with code 3 posts what 3 with the Word, or what -3 on any failure.
        if (ret.err_msg.isEmpty() && ret.content != null) {
            try {
                obj = reader.read(ret.content);
            } catch (Exception e) {
                obj = null;
            }
        }
        // Message.obtain sets the handler as the target, so the message is handled on that
        // handler's thread.
        handler.sendMessage(obj == null ? Message.obtain(handler, -what) : Message.obtain(handler, what, obj));
    }

    // Start and sign-in

    public void transform_login() {
        // Code 97; the map holds only the default keys plus funcid.
        call("transform_login", 97, params());
    }

    public void transform_data() {
        UserInfo user = JSON.parseObject(SharedUtils.getUser(MyApplication.getInstance()), UserInfo.class);
        // userid here comes from SharedUtils and replaces the m_ID default. When the stored user
        // parses to null or has no unionid, an empty unionid is sent.
        call("transform_data", 98, params("userid", SharedUtils.getUserId(MyApplication.getInstance()),
                "unionid", user == null || user.getUnionid() == null ? "" : user.getUnionid()));
    }

    public void ads() {
        // Code 15 with an ArrayList of Ads, or -15.
        call("ads", 15, params("userid", SharedUtils.getUserId(MyApplication.getInstance())), list(Ads.class));
    }

    public void version() {
        call("version", 16, params(), entity(AppVersion.class));
    }

    public void wxfindpay(String code) {
        call("wxfindpay", 122, params("code", code));
    }

    // Books

    public void books(String userid, String bookid) {
        call("books", 1, params("userid", userid, "bookid", bookid), list(Book.class));
    }

    public void new_books(int bookid) {
        call("new_books", 102, params("bookid", String.valueOf(bookid)));
    }

    public void book_status(String userid, String bookid) {
        call("book_status", 14, params("userid", userid, "bookid", bookid), entity(BookStatus.class));
    }

    public void bookdetail(String bookid) {
        call("bookdetail", 106, params("bookid", bookid));
    }

    public void app_share() {
        call("app_share", 38, params(), list(AppShare.class));
    }

    // Study

    public void word(String userid, String unitid, String wordid) {
        call("word", 3, params("userid", userid, "unitid", unitid, "wordid", wordid), entity(Word.class));
    }

    public void wordlist(String unitid, int page) {
        call("wordlist", 131, params("unitid", unitid, "page", String.valueOf(page)));
    }

    public void WordExercises(String wordid) {
        call("WordExercises", 170, params("wordid", wordid));
    }

    /** Uploads the recording for scoring. */
    public void audioscore(File file, String text) {
        // Built without call, so funcid 129 is put in by hand. The recording's path and text go
        // into the HttpParameterData that send reads for the multipart body, and the answer is
        // read as a JSONArray.
        HttpParameterData data = new HttpParameterData(Transformfunc.Signal(params("funcid", "129"), 1), "amr", "audio", text, file.getAbsolutePath());
        send(new RequestParams(MyApplication.server_url + "audioscore" + data.parameterString), data, 129, ARRAY);
    }

    /** The speech scorer of old users: the caller's upload, sent as multipart to the server setting's host. */
    public void stt(Context context, RequestParams params) {
        params.setMultipart(true);
        Uri server = Uri.parse(MyApplication.server_url);
        Uri uri = Uri.parse(params.getUri());
        // Keeps the caller's path and query but swaps in the scheme and host of server_url; a
        // caller address with path /stt on any host is sent to /stt on the back end's host.
        params.setUri(uri.buildUpon().scheme(server.getScheme()).encodedAuthority(server.getEncodedAuthority()).build().toString());
        // No signed parameterString is appended here; the answer arrives as code 4 with an Stt, or
        // -4.
        send(params, new HttpParameterData(""), 4, entity(Stt.class));
    }

    // Orders

    public void payorder(int paytype, String bookid, String price) {
        // paytype 0 posts with code 109 and any other value with 110, so the handler can tell the
        // two kinds apart.
        call("payorder", paytype == 0 ? 109 : 110, params("paytype", String.valueOf(paytype), "bookid", bookid, "price", price));
    }

    public void unifiedorder3(String userid, String bookid, String appbookid) {
        call("unifiedorder3", 9, params("userid", userid, "bookid", bookid, "appbookid", appbookid), entity(PayMian.class));
    }

    public void unifiedorder(String userid, String bookid, String appbookid) {
        call("unifiedorder", 24, params("userid", userid, "bookid", bookid, "appbookid", appbookid), entity(WxPay.class));
    }

    public void queryorder(String userid, String bookid, String appbookid, String outTradeNo) {
        // With PAID, an unpaid order reaches the handler as -37, the same code as a failed
        // request.
        call("queryorder", 37, params("userid", userid, "bookid", bookid, "appbookid", appbookid, "out_trade_no", outTradeNo), PAID);
    }

    public void queryorder3(String userid, String bookid, String appbookid, String outTradeNo) {
        // Likewise, an unpaid order here arrives as -10.
        call("queryorder3", 10, params("userid", userid, "bookid", bookid, "appbookid", appbookid, "out_trade_no", outTradeNo), PAID);
    }

    public void new_aliqueryorder(int bookid) {
        call("new_aliqueryorder", 108, params("bookid", String.valueOf(bookid)));
    }

    public void new_wxqueryorder(int bookid) {
        call("new_wxqueryorder", 107, params("bookid", String.valueOf(bookid)));
    }
}
