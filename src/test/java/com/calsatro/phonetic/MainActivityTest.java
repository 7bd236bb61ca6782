/*
 * Drives MainActivity's bottom tabs with clickEvent and checks which fragment shows in
 * main_flyt_content. The three tab fragments must survive recreation without being added again,
 * and the game tab must not switch before the symbol list has arrived. A second back press kills
 * the process.
 */
package com.calsatro.phonetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calsatro.phonetic.fragment.HomeDoMainFragment;
import com.calsatro.phonetic.fragment.HomeGameFragment;
import com.calsatro.phonetic.fragment.HomeMyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** Job 4: the three tabs and leaving the app. */
public class MainActivityTest extends AppTest {

    private static void tap(MainActivity main, int id) {
        clickEvent(main.findViewById(id));
    }

    /**
     * The shown fragment is the last non-hidden one in the content container; fragments elsewhere
     * are ignored, and null means all are hidden.
     */
    private static Fragment shown(MainActivity main) {
        Fragment visible = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden() && fragment.getId() == R.id.main_flyt_content) {
                visible = fragment;
            }
        }
        return visible;
    }

    /**
     * Counts container fragments whether hidden or not, so a count above three would mean tabs
     * were added twice.
     */
    private static long tabs(MainActivity main) {
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.main_flyt_content).count();
    }

    @Test
    public void tabsSwitchFragmentsAndKeepThem() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Fragment home = shown(main);
        assertTrue(home instanceof HomeDoMainFragment);
        // The game tab needs the symbol list, so the test waits for the server to deliver it
        // first.
        waitFor(() -> DataSave.phoneticList != null);

        tap(main, R.id.kyu_game);
        waitFor(() -> shown(main) instanceof HomeGameFragment);
        // The tapped tab's label turns black while the others stay white.
        assertEquals(Color.BLACK, ((TextView) main.findViewById(R.id.kyu_game_tv)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.kyu_word_tv)).getCurrentTextColor());
        tap(main, R.id.kyu_my);
        waitFor(() -> shown(main) instanceof HomeMyFragment);
        assertEquals(Color.BLACK, ((TextView) main.findViewById(R.id.kyu_my_tv)).getCurrentTextColor());
        tap(main, R.id.kyu_word);
        // Returning to the word tab shows the very same HomeDoMainFragment instance.
        waitFor(() -> shown(main) == home);

        // After recreation the restored manager must still hold exactly three tab fragments, with
        // home shown.
        controller.recreate();
        MainActivity again = controller.get();
        assertEquals(3, tabs(again));
        assertTrue(shown(again) instanceof HomeDoMainFragment);
        tap(again, R.id.kyu_my);
        waitFor(() -> shown(again) instanceof HomeMyFragment);
        assertEquals(3, tabs(again));
    }

    @Test
    public void gameTabWaitsForTheSymbolList() throws Exception {
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment home = shown(main);
        tap(main, R.id.kyu_game);
        // With no symbol list the tapped label still turns black, yet the home fragment stays
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLACK, ((TextView) main.findViewById(R.id.kyu_game_tv)).getCurrentTextColor());
        assertEquals(home, shown(main));
    }

    @Test
    public void backTwiceWithinASecondExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press only toasts; the second, with no time passing between them, kills the
        // process.
        main.onBackPressed();
        assertEquals("再按一次退出英语音标", lastToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        main.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
