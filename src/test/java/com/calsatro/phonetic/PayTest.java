/*
 * Signs in user 100001 with book 510 stored as locked, then drives the pay screen, the pay answer
 * and the QR pay screen against the server. payScreen waits for the first feature line to show
 * before anything is checked. A paid order is decided only by the server. Once markPaid records
 * one, the next pay answer or screen load finds it paid. Only then does the stored book status
 * turn from 0 to 1.
 */
package com.calsatro.phonetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calsatro.phonetic.alipay.PayByQrcodeActivity;
import com.calsatro.phonetic.alipay.PayDemoActivity;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.book.Book;
import com.calsatro.phonetic.util.SharedUtils;
import com.calsatro.phonetic.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Jobs 12, 13 (the pay answer) and the QR pay screen: activation stays locked until the server says the order is paid. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signedInWithBook() {
        // Both MyApplication's user and the SharedUtils copies are set, so screens reading either
        // see the same user, book and status 0.
        MyApplication.m_User.m_ID = 100001;
        MyApplication.m_User.m_CurBookid = 510;
        SharedUtils.putUserId(context, "100001");
        Book book = new Book();
        book.setName("英语音标");
        book.setGrade("入门");
        book.setSemester("");
        SharedUtils.putBook(context, JSON.toJSONString(book));
        SharedUtils.putBookStatus(context, "0");
    }

    private static String text(PayDemoActivity pay, int id) {
        return ((TextView) pay.findViewById(id)).getText().toString();
    }

    private static PayDemoActivity payScreen() {
        PayDemoActivity pay = Robolectric.buildActivity(PayDemoActivity.class).setup().get();
        waitFor(() -> pay.findViewById(R.id.tvfeature1).getVisibility() == View.VISIBLE);
        return pay;
    }

    @Test
    public void showsTheBookPriceAndFeatures() {
        PayDemoActivity pay = payScreen();
        // The trailing space is where the empty semester follows name and grade.
        assertEquals("英语音标 入门 ", text(pay, R.id.tv1));
        assertEquals("定价：￥99.00", text(pay, R.id.tv3));
        // The list price in tv3 carries the strike-through flag.
        assertTrue((((TextView) pay.findViewById(R.id.tv3)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("￥30.00", text(pay, R.id.tv4));
        assertEquals("录音评分", text(pay, R.id.tvfeature3));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.llfeature4).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.llfeature5).getVisibility());
        assertEquals("扫码支付", text(pay, R.id.bt6));

        // With the server's price set to 3049, a fresh pay screen hides the list-price line.
        server.data().getJSONObject("book").put("price", 3049);
        assertEquals(View.GONE, payScreen().findViewById(R.id.tv3).getVisibility());
    }

    @Test
    public void alipayIsCancelledAndTheBookStaysLocked() {
        PayDemoActivity pay = payScreen();
        pay.findViewById(R.id.bt1).performClick();
        waitFor(() -> "您取消了支付".equals(lastToast()));
        // The trade number made on this path starts with "ali", and cancelling leaves the status
        // at 0.
        assertTrue(MyApplication.m_User.m_CurTradeNo.startsWith("ali"));
        assertEquals("0", SharedUtils.getBookStatus(context));
    }

    @Test
    public void wechatPayKeepsTheServersOrderAndTheBookStaysLocked() {
        payScreen().findViewById(R.id.bt4).performClick();
        waitFor(() -> !MyApplication.m_User.m_CurTradeNo.isEmpty());
        // Exactly one order was made, and the app keeps the number the server issued for it.
        assertEquals(server.tradeNos(), List.of(MyApplication.m_User.m_CurTradeNo));
        assertNull(lastToast());
        assertEquals("0", SharedUtils.getBookStatus(context));
    }

    private static void payAnswer() {
        // Delivers a pay answer with error code 0 to WXPayEntryActivity through the SDK's intent
        // extras.
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)
                .putExtra(WXAPIFactory.EXTRA_TYPE, 5).putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0);
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
    }

    @Test
    public void payAnswerActivatesOnlyAPaidOrder() {
        // Error code 0 is not enough: the server still has the order unpaid, so the app toasts a
        // problem, keeps status 0 and returns to LoginActivity.
        payAnswer();
        awaitIntent(LoginActivity.class);
        assertEquals("支付出现问题，请稍后再试。", lastToast());
        assertEquals("0", SharedUtils.getBookStatus(context));

        // After markPaid for this user and book, the same answer activates the book.
        server.markPaid(100001, 510);
        payAnswer();
        awaitIntent(LoginActivity.class);
        assertEquals("已成功激活，感谢您的使用！", lastToast());
        assertEquals("1", SharedUtils.getBookStatus(context));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> DataSave.phoneticList != null);
        AdapterView<?> grid = main.findViewById(R.id.gridView);
        // With the book active, the sixth cell is drawn black and tapping it shows its symbol.
        View sixth = grid.getAdapter().getView(5, null, grid);
        assertEquals(Color.BLACK, ((TextView) sixth.findViewById(R.id.tv)).getCurrentTextColor());
        sixth.findViewById(R.id.ll).performClick();
        assertEquals("ə", ((TextView) main.findViewById(R.id.en_tv1)).getText().toString());
    }

    @Test
    public void activeBookOffersRating() {
        server.markPaid(100001, 510);
        PayDemoActivity pay = payScreen();
        // Loaded with the order already paid, the screen shows activated, hides bt4 and turns bt6
        // into a rating button opening the market link.
        assertEquals("已激活", text(pay, R.id.bt1));
        assertEquals(View.GONE, pay.findViewById(R.id.bt4).getVisibility());
        assertEquals("打分支持", text(pay, R.id.bt6));
        assertEquals("1", SharedUtils.getBookStatus(context));
        pay.findViewById(R.id.bt6).performClick();
        assertEquals("market://details?id=com.calsatro.phonetic", shadowOf(pay).getNextStartedActivity().getDataString());
    }

    @Test
    public void scanToPayShowsThePayPageCode() throws Exception {
        payScreen().findViewById(R.id.bt6).performClick();
        PayByQrcodeActivity qr = started(PayByQrcodeActivity.class);
        BitmapDrawable code = (BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode_iv)).getDrawable();
        // UserCentreTest.decode reads the QR bitmap, which must hold the pay page address with the
        // user and book ids.
        assertEquals(server.url() + "paypage?userid=100001&bookid=510", UserCentreTest.decode(code.getBitmap()));
    }

    @Test
    public void oldUserOrderIsQueriedByItsTradeNumber() {
        // On the old-user path, bt4 orders and stores an out_trade_no starting with "wx" through
        // SharedUtils.
        MyApplication.m_User.m_olduser = true;
        PayDemoActivity pay = Robolectric.buildActivity(PayDemoActivity.class).setup().get();
        // On this path tv1 holds the name alone, without grade.
        waitFor(() -> text(pay, R.id.tv1).equals("英语音标"));
        pay.findViewById(R.id.bt4).performClick();
        waitFor(() -> SharedUtils.getOut_trade_no(context).startsWith("wx"));

        payAnswer();
        // Before payment the answer gives the data-error toast.
        waitFor(() -> "支付返回数据出错，请稍后再试。".equals(lastToast()));
        // The order on this path is checked against book 382, not 510.
        server.markPaid(100001, 382);
        payAnswer();
        // Here success leads to MainActivity instead of LoginActivity.
        awaitIntent(MainActivity.class);
        assertEquals("已成功激活，感谢您的使用！", lastToast());
        assertEquals("1", SharedUtils.getBookStatus(context));
    }
}
