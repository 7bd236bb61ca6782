/*
 * Robolectric tests of the study screens, each driving the real activities against the server and
 * helpers that AppTest supplies (server, waitFor, started, startedController, isPlaying, released,
 * lastToast). A test builds MainActivity, waits for the symbol data, clicks rows or buttons, and
 * follows the activities it opens through started or startedController. The controller form is
 * used where the test must destroy the activity and then check that its player was released.
 * Sounds are checked by matching part of a playing source, and server data is changed, or the
 * server stopped, before the app reads it.
 */
package com.calsatro.phonetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatro.phonetic.alipay.PayDemoActivity;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.fragment.HomeGameFragment;
import com.calsatro.phonetic.main.DoExerciseActivity;
import com.calsatro.phonetic.main.DoFollowMainActivity;
import com.calsatro.phonetic.main.DoReadMainActivity;
import com.calsatro.phonetic.main.DoSayFastActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** Jobs 5 to 10: symbol study, read-along, follow-reading, exercises, say fast, the recording game. */
public class StudyTest extends AppTest {

    /** A fresh view of the row at position, bound as the list binds it. */
    private static View row(AdapterView<?> list, int position) {
        // With null for convertView, the adapter inflates and binds a new row on every call. So a
        // test calls row again after a change, such as a score or a mark, instead of reading an
        // earlier view, and clicks on it reach whatever listeners getView sets.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * This searches the whole decor view, so ids inside fragments and inside the content layout
     * are found alike.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * setup takes MainActivity through create, start and resume. Waiting until
     * DataSave.phoneticList is set gives the grid and the first symbol their data before the test
     * reads them.
     */
    private static MainActivity study() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> DataSave.phoneticList != null);
        return main;
    }

    /**
     * The permission is granted on the shadow application, so it holds for every activity built
     * afterwards. Tests that want the refusal path first call this only after checking that path.
     */
    private static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Moves the main looper clock forward and runs whatever falls due; tests use the gap between
     * two record clicks as the recording length.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void studyShowsTheSymbolsAndTheChosenWord() {
        MainActivity main = study();
        AdapterView<?> grid = main.findViewById(R.id.gridView);
        // The default user sees eight symbols, with the first already chosen: its word is coloured
        // once, jq_ll has three children, and its sound starts without a click.
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals("iː", text(main, R.id.en_tv1));
        assertEquals("单元音—前元音", text(main, R.id.cn_tv1));
        Spanned phonetic = (Spanned) ((TextView) main.findViewById(R.id.emp_tv1)).getText();
        assertEquals("see /siː/", phonetic.toString());
        assertEquals(1, phonetic.getSpans(0, phonetic.length(), ForegroundColorSpan.class).length);
        assertEquals(3, ((LinearLayout) main.findViewById(R.id.jq_ll)).getChildCount());
        waitFor(() -> isPlaying("i_long.mp3"));

        row(grid, 1).findViewById(R.id.ll).performClick();
        assertEquals("ɪ", text(main, R.id.en_tv1));
        waitFor(() -> isPlaying("i_short.mp3"));

        // Row 5 opens PayDemoActivity and leaves ɪ on show, so that cell does not switch the
        // symbol.
        row(grid, 5).findViewById(R.id.ll).performClick();
        started(PayDemoActivity.class);
        assertEquals("ɪ", text(main, R.id.en_tv1));

        main.findViewById(R.id.bt1).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.video_ll).getVisibility());
    }

    @Test
    public void readAlongListsTheWordAndExamplesAndPlaysARow() {
        // The example is added to the first symbol on the server before MainActivity loads it;
        // with it, the read-along list has 4 rows.
        server.data().getJSONArray("symbols").getJSONObject(0).getJSONArray("examples").add(List.of("Three bees.", "三只蜜蜂。"));
        study().findViewById(R.id.bt2).performClick();
        ActivityController<DoReadMainActivity> controller = startedController(DoReadMainActivity.class);
        DoReadMainActivity read = controller.get();
        AdapterView<?> list = read.findViewById(R.id.listview);
        assertEquals(4, list.getAdapter().getCount());
        // The adapter count is known at once, but the list has child views only after the looper
        // runs its layout pass, which idle(100) allows.
        idle(100);
        assertEquals(4, list.getChildCount());
        for (int i = 1; i < 4; i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.tv2).getVisibility());
        }
        // Row 1 is the first example served for iː, not the one added above.
        View example = row(list, 1);
        assertEquals("I see a green tree.", text(example, R.id.tv1));
        assertEquals("我看见一棵绿树。", text(example, R.id.tv2));
        example.findViewById(R.id.ll).performClick();
        waitFor(() -> isPlaying("i_long_ex0.mp3"));
        // Destroying the activity is what must release the example's player, and released checks
        // this by source.
        controller.destroy();
        assertTrue(released("i_long_ex0.mp3"));
    }

    @Test
    public void followReadingRecordsScoresAndGoesOnToExercises() {
        study().findViewById(R.id.bt3).performClick();
        ActivityController<DoFollowMainActivity> controller = startedController(DoFollowMainActivity.class);
        DoFollowMainActivity follow = controller.get();
        AdapterView<?> list = follow.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View line = row(list, 0);
        assertEquals("see", text(line, R.id.tv1));
        line.findViewById(R.id.plays_iv).performClick();
        waitFor(() -> isPlaying("i_long_follow.mp3"));

        // Without permission, the first record click only asks for RECORD_AUDIO; the test then
        // answers the request itself, as denied, to reach the toast.
        line.findViewById(R.id.fayin_iv).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(follow).getLastRequestedPermission().requestedPermissions[0]);
        follow.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有录音权限，无法录音。", lastToast());

        // With permission, the click starts recording at once and shows tv2. The second click, 300
        // ms later, stops it, and the recording plays back as an .amr file before the score
        // appears.
        grantMicrophone();
        line.findViewById(R.id.fayin_iv).performClick();
        assertEquals(View.VISIBLE, line.findViewById(R.id.tv2).getVisibility());
        idle(300);
        line.findViewById(R.id.fayin_iv).performClick();
        waitFor(() -> isPlaying(".amr"));
        // row is called inside the condition, so each poll binds a new row with the current score.
        waitFor(() -> row(list, 0).findViewById(R.id.score_ll).getVisibility() == View.VISIBLE);
        View scored = row(list, 0); // a short recording scores below 60: one star and two empty ones
        assertEquals(View.VISIBLE, scored.findViewById(R.id.iv_s2).getVisibility());
        assertEquals(View.GONE, scored.findViewById(R.id.iv_s5).getVisibility());

        // Continue opens the exercises and finishes follow reading; destroying it afterwards must
        // release the recording's player.
        follow.findViewById(R.id.continue_bt).performClick();
        started(DoExerciseActivity.class);
        assertTrue(follow.isFinishing());
        controller.destroy();
        assertTrue(released(".amr"));
    }

    @Test
    public void oldUserFollowReadingIsScoredBySpeechService() {
        // With m_olduser set, iː is on show only after a wait, so the test waits for it before
        // opening follow reading.
        MyApplication.m_User.m_olduser = true;
        grantMicrophone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(main, R.id.en_tv1).equals("iː"));
        main.findViewById(R.id.bt3).performClick();
        DoFollowMainActivity follow = started(DoFollowMainActivity.class);
        AdapterView<?> list = follow.findViewById(R.id.listview);
        View line = row(list, 0);
        line.findViewById(R.id.fayin_iv).performClick();
        // 1200 ms between the clicks is the recording length that the comment below ties to three
        // stars.
        idle(1200);
        line.findViewById(R.id.fayin_iv).performClick();
        waitFor(() -> row(list, 0).findViewById(R.id.score_ll).getVisibility() == View.VISIBLE);
        View scored = row(list, 0); // a second or more scores 80 and up: three stars
        assertEquals(View.VISIBLE, scored.findViewById(R.id.iv_s6).getVisibility());
        assertEquals(View.GONE, scored.findViewById(R.id.iv_s1).getVisibility());
    }

    /**
     * Walks the whole path to the exercises for the symbol at grid position symbol: choose it,
     * open follow reading, wait for its list, then press continue. The controller is returned so a
     * test can destroy the exercise screen.
     */
    private static ActivityController<DoExerciseActivity> exercisesOf(int symbol) {
        MainActivity main = study();
        AdapterView<?> grid = main.findViewById(R.id.gridView);
        row(grid, symbol).findViewById(R.id.ll).performClick();
        main.findViewById(R.id.bt3).performClick();
        DoFollowMainActivity follow = started(DoFollowMainActivity.class);
        waitFor(() -> ((AdapterView<?>) follow.findViewById(R.id.listview)).getAdapter() != null);
        follow.findViewById(R.id.continue_bt).performClick();
        return startedController(DoExerciseActivity.class);
    }

    @Test
    public void exercisesMarkChoicesAndEndAtSayFast() {
        DoExerciseActivity exercise = exercisesOf(0).get();
        assertEquals("哪个单词含有 /iː/？", text(exercise, R.id.tv));
        AdapterView<?> options = exercise.findViewById(R.id.listview);
        // Option 1 is wrong for iː: the error sound plays, the row gets its mark, and the word's
        // phonetic is shown.
        row(options, 1).findViewById(R.id.ll).performClick();
        assertTrue(playing().contains("raw:" + R.raw.error));
        View wrong = row(options, 1);
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.iv_ll).getVisibility());
        assertEquals(R.mipmap.word_error, shadowOf(((ImageView) wrong.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        assertEquals("/sɪt/", text(wrong, R.id.tv2));
        // Option 0 is right, so it plays the right sound and gets the correct mark.
        row(options, 0).findViewById(R.id.ll).performClick();
        assertTrue(playing().contains("raw:" + R.raw.right));
        assertEquals(R.mipmap.word_correct, shadowOf(((ImageView) row(options, 0).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());

        // Each continue moves to the next question. After the second question, which has three
        // options, continue opens say-fast and finishes the exercises.
        exercise.findViewById(R.id.continue_bt).performClick();
        assertEquals("哪个单词不含 /iː/？", text(exercise, R.id.tv));
        assertEquals(3, options.getAdapter().getCount());
        exercise.findViewById(R.id.continue_bt).performClick();
        ActivityController<DoSayFastActivity> fastController = startedController(DoSayFastActivity.class);
        DoSayFastActivity fast = fastController.get();
        assertTrue(exercise.isFinishing());

        AdapterView<?> rows = fast.findViewById(R.id.listview);
        assertEquals(1, rows.getAdapter().getCount());
        View line = row(rows, 0);
        assertEquals("She sees three green trees.", text(line, R.id.tv));
        line.findViewById(R.id.ll).performClick();
        waitFor(() -> isPlaying("i_long_fast.mp3"));
        fastController.destroy();
        assertTrue(released("i_long_fast.mp3"));
    }

    @Test
    public void exercisesOfAWordWithoutSayFastGoHome() {
        // Symbol 1 has no say-fast sentence, so the button reads 回到主页, and pressing it only
        // finishes, leaving no started activity in the queue.
        ActivityController<DoExerciseActivity> controller = exercisesOf(1);
        DoExerciseActivity exercise = controller.get();
        assertEquals("回到主页", text(exercise, R.id.continue_bt));
        exercise.findViewById(R.id.play_iv).performClick();
        // The word's sound is matched only by the filename= part of its source.
        waitFor(() -> isPlaying("filename="));
        exercise.findViewById(R.id.continue_bt).performClick();
        assertTrue(exercise.isFinishing());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        controller.destroy();
        assertTrue(released("filename="));
    }

    @Test
    public void wordNotYetArrivedPlaysAndOpensNothing() {
        // The server is stopped before MainActivity is built, so no word ever arrives; clicks on
        // the word and on read-along then play nothing and open nothing.
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.en_l1).performClick();
        main.findViewById(R.id.bt2).performClick();
        assertTrue(playing().isEmpty());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void recordingGameLocksChoosesRecordsAndReplays() throws Exception {
        MainActivity main = study();
        // The game tab is opened through clickEvent, and the test waits until the fragment is
        // visible before reading its view.
        clickEvent(main.findViewById(R.id.kyu_game));
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof HomeGameFragment && f.isVisible()));
        View game = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeGameFragment).findFirst().get().requireView();
        AdapterView<?> grid = game.findViewById(R.id.gridView);
        // Rows 0 to 4 are open, and row 5 carries the lock.
        assertEquals(View.GONE, row(grid, 4).findViewById(R.id.lock_ll).getVisibility());
        assertEquals(View.VISIBLE, row(grid, 5).findViewById(R.id.lock_ll).getVisibility());

        // Recording with no symbol chosen only shows a toast.
        game.findViewById(R.id.ly_ll).performClick();
        assertEquals("请先选择音标！", lastToast());

        row(grid, 2).findViewById(R.id.ll).performClick();
        waitFor(() -> isPlaying("e.mp3"));
        grantMicrophone();
        // The label follows the grid, whose cells hold views of the same id.
        TextView label = (TextView) ((ViewGroup) ((ViewGroup) game).getChildAt(0)).getChildAt(1);
        // The first press starts recording and the label says so. The second press, 800 ms later,
        // stops it; the label returns to the symbol and its group, and replay appears.
        game.findViewById(R.id.ly_ll).performClick();
        assertEquals("正在录音中...", label.getText().toString());
        idle(800);
        game.findViewById(R.id.ly_ll).performClick();
        assertEquals("e 单元音—前元音", label.getText().toString());
        assertEquals(View.VISIBLE, game.findViewById(R.id.hf_ll).getVisibility());
        // Nothing plays the recording on its own within 1.5 s; only the replay click does.
        idle(1500);
        assertFalse(isPlaying(".amr"));
        game.findViewById(R.id.hf_ll).performClick();
        waitFor(() -> isPlaying(".amr"));
    }

    @Test
    public void oldUserRequestsEachWordAndShowsItsMarkedPhonetic() {
        // For an old user, the grid holds all 48 symbols and a chosen word appears only after a
        // wait. For æ, the text has two coloured spans, the first over the a of cat, and the sound
        // is a URL.
        MyApplication.m_User.m_olduser = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(main, R.id.en_tv1).equals("iː"));
        AdapterView<?> grid = main.findViewById(R.id.gridView);
        assertEquals(48, grid.getAdapter().getCount());
        row(grid, 3).findViewById(R.id.ll).performClick();
        waitFor(() -> text(main, R.id.en_tv1).equals("æ"));
        Spanned phonetic = (Spanned) ((TextView) main.findViewById(R.id.emp_tv1)).getText();
        assertEquals("cat  /kæt/  猫", phonetic.toString());
        ForegroundColorSpan[] spans = phonetic.getSpans(0, phonetic.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals("a", phonetic.subSequence(phonetic.getSpanStart(spans[0]), phonetic.getSpanEnd(spans[0])).toString());
        waitFor(() -> isPlaying("http://media.example/upload/word/mp3/ae.mp3"));

        clickEvent(main.findViewById(R.id.kyu_game));
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof HomeGameFragment && f.isVisible()));
        AdapterView<?> game = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeGameFragment).findFirst().get().requireView().findViewById(R.id.gridView);
        // In the game, row 0's sound comes from the media host. The server is stopped only after
        // that, so the failure toast belongs to row 1's request.
        row(game, 0).findViewById(R.id.ll).performClick();
        waitFor(() -> playing().stream().anyMatch(source -> source.startsWith("http://media.phonetic.example/")));
        idle(1500);
        server.stop();
        row(game, 1).findViewById(R.id.ll).performClick();
        waitFor(() -> "获取音标错误".equals(lastToast()));
        // A second click on row 1, after the failure, plays nothing.
        row(game, 1).findViewById(R.id.ll).performClick();
        idle(100);
        assertTrue(playing().isEmpty());
    }
}
