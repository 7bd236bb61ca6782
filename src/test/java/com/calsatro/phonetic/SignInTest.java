/*
 * Walks start-up from WelcomeActivity through LoginActivity to MainActivity against the server.
 * Covered cases are a new device that agrees, a device holding another known account, the update
 * prompts and a returning user in a debug build. So are the ad shown to a paid device and the
 * error toast when the server can't be reached or its signature doesn't match. Robolectric starts
 * no activity by itself, so each step waits for the app to queue the next one and builds it from
 * that intent.
 */
package com.calsatro.phonetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.util.SharedUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.PhoneticServer;

/** Jobs 2 and 3: sign-in at start, then the book, then the main screen. */
public class SignInTest extends AppTest {

    /**
     * Taps iv1, then ty_bt; tests starting fresh begin here, and sign-in follows.
     */
    private static WelcomeActivity agree() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.iv1).performClick();
        welcome.findViewById(R.id.ty_bt).performClick();
        return welcome;
    }

    @Test
    public void newDeviceIsSignedInAndGetsItsBook() {
        agree();
        LoginActivity login = awaitStarted(LoginActivity.class);
        Context context = RuntimeEnvironment.getApplication();
        // The new account's id is kept as an int under UserID in the "kaouyu" preferences and as a
        // string through SharedUtils, and the two must agree.
        int id = context.getSharedPreferences("kaouyu", Context.MODE_PRIVATE).getInt("UserID", 0);
        assertTrue(id > 0);
        assertEquals(String.valueOf(id), SharedUtils.getUserId(context));

        // The book row shows once the book has loaded, locked at status 0, and the main screen
        // follows with no further input.
        waitFor(() -> login.findViewById(R.id.book_ll).getVisibility() == View.VISIBLE);
        assertEquals("英语音标", ((TextView) login.findViewById(R.id.book_tv)).getText().toString());
        assertEquals("0", SharedUtils.getBookStatus(context));
        awaitStarted(MainActivity.class);
    }

    @Test
    public void deviceSignedInAsAnotherKnownAccountStartsAgainAsIt() {
        agree();
        awaitIntent(LoginActivity.class);
        Context context = RuntimeEnvironment.getApplication();
        // After storing another known id and restarting, the app must sign in as 100001 without
        // the server creating a user.
        context.getSharedPreferences("kaouyu", Context.MODE_PRIVATE).edit().putInt("UserID", 100001).apply();
        int users = server.userCount();

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        awaitStarted(LoginActivity.class);
        assertEquals("100001", SharedUtils.getUserId(context));
        assertEquals(users, server.userCount());
    }

    @Test
    public void updateFlagPromptsBeforeTheMainScreen() {
        // Update type 1 brings a prompt, and its negative button lets start-up go on to
        // MainActivity.
        server.data().getJSONObject("update").put("type", 1);
        agree();
        awaitStarted(LoginActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("修复已知问题，提升稳定性。", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitStarted(MainActivity.class);
    }

    @Test
    public void returningUserInDebugBuildLoadsBooksStatusAndVersion() {
        // With a debug build, terms already accepted and a saved user, WelcomeActivity needs no
        // taps. The server's version_code of 103006 then leads LoginActivity to show the update
        // dialog.
        MyApplication.is_debuging = true;
        Context context = RuntimeEnvironment.getApplication();
        SharedUtils.putXieyi(context, 1);
        SharedUtils.putUser(context, "{\"id\":\"7\",\"unionid\":\"u7\"}");
        server.data().getJSONObject("version").put("version_code", 103006);

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        LoginActivity login = awaitStarted(LoginActivity.class);
        assertEquals("100001", SharedUtils.getUserId(context));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("英语音标", ((TextView) login.findViewById(R.id.book_tv)).getText().toString());
        assertEquals("0", SharedUtils.getBookStatus(context));
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("新版本更新内容", shadowOf(update).getTitle().toString());
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitStarted(MainActivity.class);
    }

    @Test
    public void adsShowToAPaidDeviceWithCountdownAndCloseLeadsToLogin() {
        Context context = RuntimeEnvironment.getApplication();
        agree();
        Intent login = awaitIntent(LoginActivity.class);
        // Marking the device's account paid, then building LoginActivity again from its intent,
        // turns the stored status to 1.
        server.markPaid(Integer.parseInt(SharedUtils.getUserId(context)), 510);
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        waitFor(() -> "1".equals(SharedUtils.getBookStatus(context)));
        awaitIntent(MainActivity.class);

        // A new WelcomeActivity on the now-paid device shows the ad panel, whose close label
        // counts down.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        View ad = welcome.findViewById(R.id.ad_rl);
        waitFor(() -> ad.getVisibility() == View.VISIBLE);
        TextView close = welcome.findViewById(R.id.close_tv);
        waitFor(() -> close.getText().toString().equals(" 关闭推荐 8"));
        // Closing hides the panel and moves on to LoginActivity.
        close.performClick();
        assertEquals(View.GONE, ad.getVisibility());
        awaitIntent(LoginActivity.class);
        // After destroy, 15 s of looper time must leave nothing scheduled and start no further
        // activity, so the countdown ends with the activity.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unreachableServerToastsAndStays() {
        server.stop();
        agree();
        // With no server, the app toasts error -97 and starts nothing.
        waitFor(() -> "请求服务错误：-97".equals(lastToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void badSignatureIsRefused() throws Exception {
        server.stop();
        // A server with a different key sends answers that fail the app's check, which gives the
        // same error as no server.
        server = new PhoneticServer(0, "another-key");
        MyApplication.server_url = server.url();
        agree();
        waitFor(() -> "请求服务错误：-97".equals(lastToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
