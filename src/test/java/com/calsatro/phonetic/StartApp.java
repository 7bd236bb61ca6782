/*
 * Starts the local PhoneticServer, points the app at it, runs the launcher screen under
 * Robolectric, then saves what the screen draws as a PNG and prints its visible texts. The server
 * must exist before the activity is built, and it is stopped only after the screen has been drawn
 * and read.
 */
package com.calsatro.phonetic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsatro.phonetic.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import server.PhoneticServer;

/**
 * The start (see the README): the back-end replacement on 127.0.0.1, then the launcher screen
 * under Robolectric; writes target/screen.png and prints the texts it shows. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The port comes from the system property port, and is 0 when that property is unset.
        PhoneticServer server = new PhoneticServer(Integer.getInteger("port", 0), PhoneticServer.DEFAULT_KEY);
        // This is set before the activity is built, so requests made during setup already go to
        // this server.
        MyApplication.server_url = server.url();
        System.out.println("server: " + server.url());
        View screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get().getWindow().getDecorView();
        // Thirty rounds move the main looper clock 100 ms each, 3 s in all. The 20 ms real sleeps,
        // 0.6 s in all, let other threads post their results, which the next round then runs.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The bitmap is sized to the decor view as setup laid it out; with NATIVE graphics mode,
        // draw fills in real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        printTexts(screen);
        server.stop();
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
