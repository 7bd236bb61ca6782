/*
 * Hosts three bottom tabs that swap fragments inside one container. Each tab click begins a fresh
 * FragmentTransaction in ft. If the tab differs from chooseIndex, tabBgChange recolours the
 * labels, shows one indicator, and either adds the first fragment or hands the transaction to
 * switchContent, which hides the current fragment and adds or shows the target. The chosen tab
 * survives recreation through the saved state bundle and is reapplied in onResume. Pressing back
 * twice within one second exits the application.
 */
package com.calsatro.phonetic;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gyf.barlibrary.ImmersionBar;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.fragment.HomeDoMainFragment;
import com.calsatro.phonetic.fragment.HomeGameFragment;
import com.calsatro.phonetic.fragment.HomeMyFragment;
import com.calsatro.phonetic.view.ToastMaker;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 *         功能描述：主界面
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {
    private HomeDoMainFragment homeDoMainFragment;
    private HomeGameFragment homeGameFragment;
    private HomeMyFragment homeMyFragment;

    /**
     * Transaction for the next tab change. It must be begun before tabBgChange is called, since
     * that method and switchContent commit it, and a committed transaction cannot be reused.
     */
    private FragmentTransaction ft;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows it.
     */
    private long firstTime = 0;
    /**
     * The fragment currently shown in the container.
     */
    private Fragment mfragment;

    @ViewInject(R.id.kyu_word_tv)
    TextView kyu_word_tv;
    @ViewInject(R.id.kyu_game_tv)
    TextView kyu_game_tv;
    @ViewInject(R.id.kyu_my_tv)
    TextView kyu_my_tv;
    @ViewInject(R.id.kyu_word)
    RelativeLayout kyu_word;
    @ViewInject(R.id.tv1)
    TextView tv1;
    @ViewInject(R.id.tv2)
    TextView tv2;
    @ViewInject(R.id.tv3)
    TextView tv3;
    /**
     * Starts at -1 so the first call of any tab handler passes its check and builds the view.
     */
    private int chooseIndex = -1;
    /**
     * Read from the saved bundle, where onSaveInstanceState always stores true; it tells onResume
     * to reapply the saved tab.
     */
    private boolean isRecycle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start. After recreation, onResume reapplies the saved tab instead, to
        // the tab fragments that the fragment manager has restored, taken back here.
        if (savedInstanceState == null) {
            kyu_word(kyu_word);
        } else {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof HomeDoMainFragment) homeDoMainFragment = (HomeDoMainFragment) fragment;
                else if (fragment instanceof HomeGameFragment) homeGameFragment = (HomeGameFragment) fragment;
                else if (fragment instanceof HomeMyFragment) homeMyFragment = (HomeMyFragment) fragment;
                else continue;
                if (!fragment.isHidden()) mfragment = fragment;
            }
        }
    }

    @Event(R.id.kyu_word)
    private void kyu_word(View view) {
        // A new transaction is begun even when the tab is already selected, and is then left
        // uncommitted.
        ft = getSupportFragmentManager().beginTransaction();
        if (chooseIndex != 0) {
            chooseIndex = 0;
            tabBgChange(0);
        }
    }

    @Event(R.id.kyu_game)
    private void kyu_game(View view) {
        ft = getSupportFragmentManager().beginTransaction();
        if (chooseIndex != 1) {
            chooseIndex = 1;
            tabBgChange(1);
        }
    }

    @Event(R.id.kyu_my)
    private void kyu_my(View view) {
        ft = getSupportFragmentManager().beginTransaction();
        if (chooseIndex != 2) {
            chooseIndex = 2;
            tabBgChange(2);
        }
    }

    /**
     * Does nothing when to is already shown. Otherwise the old fragment is hidden, not removed, so
     * its state is kept. For example, moving from word to game on the first visit hides word and
     * adds game, and a later return only hides and shows.
     */
    public void switchContent(Fragment from, Fragment to) {
        if (mfragment != to) {
            mfragment = to;
            if (!to.isAdded()) {
                ft.hide(from).add(R.id.main_flyt_content, to).commit();
            } else {
                ft.hide(from).show(to).commit();
            }
        }
    }


    // tab点击事件逻辑
    private void tabBgChange(int typeIndex) {

        switch (typeIndex) {
            case 0:
                kyu_word_tv.setTextColor(getResources().getColor(R.color.black));
                kyu_game_tv.setTextColor(getResources().getColor(R.color.white));
                kyu_my_tv.setTextColor(getResources().getColor(R.color.white));

                tv1.setVisibility(View.VISIBLE);
                tv2.setVisibility(View.GONE);
                tv3.setVisibility(View.GONE);

                if (homeDoMainFragment == null) {
                    homeDoMainFragment = new HomeDoMainFragment();
                }

                // mfragment is null only until the first commit in this instance; after recreation
                // it is the restored fragment that was shown.
                if (mfragment == null) {
                    ft.add(R.id.main_flyt_content, homeDoMainFragment).commit();
                    mfragment = homeDoMainFragment;
                } else {
                    switchContent(mfragment, homeDoMainFragment);
                }
                break;
            case 1:
                kyu_word_tv.setTextColor(getResources().getColor(R.color.white));
                kyu_game_tv.setTextColor(getResources().getColor(R.color.black));
                kyu_my_tv.setTextColor(getResources().getColor(R.color.white));

                tv1.setVisibility(View.GONE);
                tv2.setVisibility(View.VISIBLE);
                tv3.setVisibility(View.GONE);
                if (homeGameFragment == null) {
                    homeGameFragment = new HomeGameFragment();
                }

                if (mfragment == null) {
                    ft.add(R.id.main_flyt_content, homeGameFragment).commit();
                    mfragment = homeGameFragment;
                } else {
                    // Switches to the game fragment only when the phonetic list holds data.
                    // Otherwise the labels change to the game tab while the previous fragment
                    // stays shown.
                    if (DataSave.phoneticList != null && DataSave.phoneticList.size() > 0) {
                        switchContent(mfragment, homeGameFragment);
                    }

                }

                break;
            case 2:
                kyu_word_tv.setTextColor(getResources().getColor(R.color.white));
                kyu_game_tv.setTextColor(getResources().getColor(R.color.white));
                kyu_my_tv.setTextColor(getResources().getColor(R.color.black));

                tv1.setVisibility(View.GONE);
                tv2.setVisibility(View.GONE);
                tv3.setVisibility(View.VISIBLE);
                if (homeMyFragment == null) {
                    homeMyFragment = new HomeMyFragment();
                }

                if (mfragment == null) {
                    ft.add(R.id.main_flyt_content, homeMyFragment).commit();
                    mfragment = homeMyFragment;
                } else {
                    switchContent(mfragment, homeMyFragment);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public interface FragmentOnTouchListener {
        boolean onTouch(MotionEvent event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isRecycle", true);
        outState.putInt("chooseIndex", chooseIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android restores state before onResume, so the flag and tab index are in place when
        // onResume checks them.
        isRecycle = savedInstanceState.getBoolean("isRecycle");
        chooseIndex = savedInstanceState.getInt("chooseIndex");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRecycle) {
            // After recreation no click has begun a transaction yet, so one is started here for
            // tabBgChange to commit.
            if (ft==null) {
                ft = getSupportFragmentManager().beginTransaction();
            }
            // Runs on every resume once isRecycle is set; when the saved tab is already shown,
            // switchContent does nothing and the transaction stays uncommitted.
            tabBgChange(chooseIndex);
        }
    }

    @Override
    public void onBackPressed() {
        long secondTime = System.currentTimeMillis();
        // For example, after a toast at 4400 ms, a press at 5000 ms is 600 ms later and exits. A
        // press at 5600 ms is 1200 ms later, so it shows the toast again and resets the timer.
        if (secondTime - firstTime > 1000) {
            ToastMaker.showShortToast("再按一次退出" + getString(R.string.app_name));
            firstTime = secondTime;
        } else {
            MyApplication.getInstance().AppExit();
        }
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

}
