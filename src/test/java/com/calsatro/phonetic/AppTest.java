/*
 * Base for Robolectric tests that drive the app's activities against a PhoneticServer, started
 * fresh before each test and stopped after it. Setup points MyApplication at that server, clears
 * DataSave statics that would leak between tests, and records every MediaPlayer the app creates so
 * playing and released can read their states. waitFor pumps the main looper while the server
 * answers on other threads. The started-activity helpers read the application's queue of started
 * intents, and each call but a peek consumes one.
 */
package com.calsatro.phonetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calsatro.phonetic.application.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.PhoneticServer;

/** Runs the app against the back-end replacement, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Replaced by a fresh server each test; badSignatureIsRefused swaps it mid-test, and
     * stopServer stops whichever instance is here last.
     */
    protected PhoneticServer server;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the address the app must use.
        server = new PhoneticServer(0, PhoneticServer.DEFAULT_KEY);
        // These are static, so every test resets them; a test wanting the debug path sets
        // is_debuging back to true afterwards.
        MyApplication.server_url = server.url();
        MyApplication.is_debuging = false;
        // Cleared so waits such as DataSave.phoneticList != null pass only once this test's app
        // has loaded the data.
        DataSave.nowword = null;
        DataSave.phoneticList = null;
        // Every media source plays for a second, as a device would play what it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Shadows are added in creation order and stay in the list after release, which released
        // relies on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper, 100 ms of its clock a step, until the condition holds; the server
     * answers on its own threads meanwhile.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The 15 s limit is real time while the looper clock moves 100 ms a step, so one wait can
        // cover far more simulated time.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep gives the server's threads time to answer before the next check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** What the app's players are playing now: a source's address or path, or "raw:" and a sound's resource id. */
    protected List<String> playing() {
        List<String> sources = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                // A resource-backed player has a nonzero resource id; any other is named by the
                // string in its DataSource.
                sources.add(player.getSourceResId() != 0 ? "raw:" + player.getSourceResId() : source(player.getDataSource()));
            }
        }
        return sources;
    }

    protected boolean isPlaying(String ending) {
        return playing().stream().anyMatch(source -> source.endsWith(ending));
    }

    /** Whether the app has released a player whose source ends so. */
    protected boolean released(String ending) {
        // END is the state after release(); players never given a data source are passed over.
        return players.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.END
                && player.getDataSource() != null && source(player.getDataSource()).endsWith(ending));
    }

    private static String source(DataSource dataSource) {
        try {
            // The string sits in DataSource's private field dataSource and is read by reflection;
            // any failure surfaces as IllegalStateException.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(dataSource);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks a view whose handler is an xUtils @Event, which drops a click within 300 ms (real time) of the last one. */
    protected static void clickEvent(View view) {
        try {
            // Sleeping 350 ms of real time clears the 300 ms window, so consecutive clickEvent
            // calls each reach the handler.
            Thread.sleep(350);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        view.performClick();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the app starts an activity, which must be of the given class, and returns its Intent. */
    protected static Intent awaitIntent(Class<?> type) {
        // peek leaves the intent queued, so getNextStartedActivity then takes that same one.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent must name a component, so an implicit intent fails here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits until the app starts an activity of the given class, and sets it up as Android would. */
    protected static <T extends Activity> T awaitStarted(Class<T> type) {
        return Robolectric.buildActivity(type, awaitIntent(type)).setup().get();
    }

    /** The activity the app started last, which must be of the given class, set up as Android would. */
    protected static <T extends Activity> T started(Class<T> type) {
        return startedController(type).get();
    }

    /** As started, but hands back the controller, to take the activity on through its life. */
    protected static <T extends Activity> ActivityController<T> startedController(Class<T> type) {
        // Takes the next queued intent without waiting, so the app must already have started it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs the activity from create to visible with the app's own intent, extras
        // included.
        return Robolectric.buildActivity(type, intent).setup();
    }
}
