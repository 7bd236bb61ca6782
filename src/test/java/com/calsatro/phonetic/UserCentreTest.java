/*
 * Robolectric tests of the user centre, run as a signed-in user that @Before writes both into
 * MyApplication.m_User and into SharedUtils storage. They open the centre from MainActivity, click
 * menu rows and dialog buttons, and read the results from started intents, toasts, stored
 * preferences and process kills. WeChat answers are fed in by building WXEntryActivity with a
 * crafted intent, and paid state is set on the server with markPaid before the screen that asks
 * for it is built. decode reads back the share QR code with zxing.
 */
package com.calsatro.phonetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.set.ClearActivity;
import com.calsatro.phonetic.user.ReloginActivity;
import com.calsatro.phonetic.user.UserOrderActivity;
import com.calsatro.phonetic.util.SharedUtils;
import com.calsatro.phonetic.wxapi.WXEntryActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

/** Jobs 11, 13 (sign-in and share answers) and 14: the user centre and the screens it opens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserCentreTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * User 100001 with book 510 is what the centre shows as A100001-B510 and what markPaid later
     * marks. Both the in-memory user and the stored JSON are set, so the two sources agree.
     */
    @Before
    public void signedIn() {
        MyApplication.m_User.m_ID = 100001;
        MyApplication.m_User.m_CurBookid = 510;
        SharedUtils.putUser(context, "{\"id\":\"100001\",\"book_id\":\"510\"}");
    }

    private static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static MainActivity userCentre() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickEvent(main.findViewById(R.id.kyu_my));
        // The centre is a fragment shown after clickEvent; it is ready once logout_bt exists and
        // is shown.
        waitFor(() -> main.findViewById(R.id.logout_bt) != null && main.findViewById(R.id.logout_bt).isShown());
        return main;
    }

    /**
     * Copies the bitmap's ARGB pixels row by row, with stride equal to the width, into a luminance
     * source and lets QRCodeReader find the code. When no code is found, zxing throws, which fails
     * the test.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void menuRowsOpenWhatTheyNameAndTheShareRowShowsTheQrCode() throws Exception {
        MainActivity main = userCentre();
        assertEquals("A100001-B510", ((TextView) main.findViewById(R.id.name_tv)).getText().toString());
        AdapterView<?> menu = main.findViewById(R.id.listview);
        String[] screens = {"alipay.PayDemoActivity", "user.UserOrderActivity", "user.ReloginActivity", "user.UserXieyiActivity",
                "user.UserYinsiActivity", "user.ContactUsActivity", "set.ClearActivity"};
        // Seven rows open screens, followed by one download row and one share row, nine in all.
        assertEquals(screens.length + 2, menu.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // getNextStartedActivity takes intents off the queue in order, so each row is checked
            // against its own intent.
            row(menu, i).performClick();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.calsatro.phonetic." + screens[i], intent.getComponent().getClassName());
        }
        // The download row opens a signed URL with ACTION_VIEW rather than an activity of the app.
        row(menu, screens.length).performClick();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().startsWith("https://app.vendor.example/v3/Ufiles/downloadmax?api=3&appid="));
        assertTrue(download.getDataString().contains("&sign="));
        row(menu, screens.length + 1).performClick();
        assertTrue(MyApplication.m_User.m_WXstate.startsWith("Share"));

        AdapterView<?> shares = main.findViewById(R.id.listview2);
        assertEquals(1, shares.getAdapter().getCount());
        View share = row(shares, 0);
        assertEquals("英语音标App", ((TextView) share.findViewById(R.id.tv)).getText().toString());
        // The share entry's icon is a generated QR code, and decoding it checks the link it
        // carries.
        Bitmap code = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.icon_iv)).getDrawable()).getBitmap();
        assertEquals("https://app.vendor.example/Ufiles/wxlink?appid=com.calsatro.phonetic&source=com.calsatro.phonetic", decode(code));
    }

    @Test
    public void oldUsersGetTheShareListFromTheServer() throws Exception {
        // Old users get two share entries from the server. The list is awaited because its adapter
        // is set only when the answer arrives.
        MyApplication.m_User.m_olduser = true;
        MainActivity main = userCentre();
        AdapterView<?> shares = main.findViewById(R.id.listview2);
        waitFor(() -> shares.getAdapter() != null);
        assertEquals(2, shares.getAdapter().getCount());
        assertEquals("英语单词App", ((TextView) row(shares, 0).findViewById(R.id.tv)).getText().toString());
    }

    @Test
    public void logOutAsksThenExits() throws Exception {
        userCentre().findViewById(R.id.logout_bt).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要退出吗", shadowOf(dialog).getMessage().toString());
        // Confirming kills the process but leaves the stored user JSON as it was.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("{\"id\":\"100001\",\"book_id\":\"510\"}", SharedUtils.getUser(context));
    }

    @Test
    public void deleteAccountClearsEverythingThenExits() throws Exception {
        // UserID in kaouyu and an order number are seeded so the test can see that deleting the
        // account clears them, along with the stored user, before the process is killed.
        context.getSharedPreferences("kaouyu", Context.MODE_PRIVATE).edit().putInt("UserID", 100001).commit();
        SharedUtils.putOut_trade_no(context, "wx20261215000001");
        userCentre().findViewById(R.id.useroff_bt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> SharedUtils.getUser(context).isEmpty());
        assertEquals("", SharedUtils.getOut_trade_no(context));
        assertTrue(context.getSharedPreferences("kaouyu", Context.MODE_PRIVATE).getAll().isEmpty());
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void myOrderShowsNotBoughtThenBought() {
        UserOrderActivity order = Robolectric.buildActivity(UserOrderActivity.class).setup().get();
        TextView content = order.findViewById(R.id.content_tv);
        waitFor(() -> content.getText().toString().equals("您还没有购买本书。"));

        // After markPaid, a second activity is built, and its page shows the order with the amount
        // ￥30.00.
        server.markPaid(100001, 510);
        UserOrderActivity again = Robolectric.buildActivity(UserOrderActivity.class).setup().get();
        TextView bought = again.findViewById(R.id.content_tv);
        waitFor(() -> bought.getText().toString().startsWith("本书您已购买。"));
        assertTrue(bought.getText().toString().contains("支付金额：￥30.00"));
    }

    /**
     * Builds the intent WXEntryActivity receives from WeChat: type 1 is a sign-in answer and type
     * 2 a share answer. For a sign-in to be accepted, state must match m_WXstate.
     */
    private Intent wechatAnswer(int type, String state) {
        return new Intent(context, WXEntryActivity.class).putExtra(WXAPIFactory.EXTRA_TYPE, type)
                .putExtra(WXAPIFactory.EXTRA_CODE, "wxcode-sample").putExtra(WXAPIFactory.EXTRA_STATE, state);
    }

    @Test
    public void reloginChoosesAPaidAccount() throws Exception {
        ReloginActivity relogin = Robolectric.buildActivity(ReloginActivity.class).setup().get();
        clickEvent(relogin.findViewById(R.id.action_bt));
        assertNull(lastToast());
        String state = MyApplication.m_User.m_WXstate;
        assertTrue(state.startsWith("ReLogin"));

        // m_ID is cleared, so the checks below pass only if the id comes from the sign-in answer.
        // markPaid gives the answer one paid account, which the test chooses as the first item of
        // the dialog's list.
        MyApplication.m_User.m_ID = 0;
        server.markPaid(100001, 510);
        Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer(1, state)).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        started(LoginActivity.class);
        assertEquals("100001", SharedUtils.getUserId(context));
        assertEquals(100001, context.getSharedPreferences("kaouyu", Context.MODE_PRIVATE).getInt("UserID", 0));
        assertEquals(100001, MyApplication.m_User.m_ID);
    }

    @Test
    public void reloginWithoutPaidAccountIsAGuest() {
        // The state matches but no account has paid, so the sign-in goes on as a guest.
        MyApplication.m_User.m_WXstate = "ReLoginabcd1234";
        Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer(1, "ReLoginabcd1234")).setup();
        awaitStarted(LoginActivity.class);
        assertEquals("登录成功。您还没有付费，将以访客（Guest）身份使用App。", lastToast());
    }

    @Test
    public void wechatAnswersWithAWrongStateOrAShare() {
        MyApplication.m_User.m_WXstate = "ReLoginabcd1234";
        // A state other than m_WXstate is refused with a toast and the screen closes. A share
        // answer (type 2) carries no state and is accepted.
        WXEntryActivity forged = Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer(1, "ReLoginforged00")).setup().get();
        assertEquals("微信验证失败。", lastToast());
        assertTrue(forged.isFinishing());
        WXEntryActivity share = Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer(2, null)).setup().get();
        assertEquals("分享成功", lastToast());
        assertTrue(share.isFinishing());
    }

    @Test
    public void clearCacheDeletesTheCachedFiles() throws Exception {
        File cached = new File(context.getCacheDir(), "media/a.mp3");
        File recording = new File(context.getFilesDir(), "yinbiao/1.amr");
        cached.getParentFile().mkdirs();
        recording.getParentFile().mkdirs();
        // 300 KiB in the cache plus 100 KiB of recordings make 409600 bytes, and 409600 / 1048576
        // gives 0.39 MB, so the size counts both folders.
        Files.write(cached.toPath(), new byte[300 * 1024]);
        Files.write(recording.toPath(), new byte[100 * 1024]);

        ClearActivity clear = Robolectric.buildActivity(ClearActivity.class).setup().get();
        TextView size = clear.findViewById(R.id.content_tv);
        assertEquals("缓存大小：0.39 MB", size.getText().toString());
        clickEvent(clear.findViewById(R.id.action_bt));
        assertEquals("缓存大小：0.00 MB", size.getText().toString());
        assertFalse(cached.exists());
        assertFalse(recording.exists());
    }
}
