/*
 * Runs the agreement panel that WelcomeActivity shows on a first start through all its controls in
 * one test, checking the toasts, the stored agreement flag, the screens its links open and the
 * process kill on refusal.
 */
package com.calsatro.phonetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.view.View;

import com.calsatro.phonetic.user.UserXieyiActivity;
import com.calsatro.phonetic.user.UserYinsiActivity;
import com.calsatro.phonetic.util.SharedUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public class WelcomeActivityTest extends AppTest {

    @Test
    public void firstStartShowsTheAgreementAndItsChoices() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.xieyi_rl).getVisibility());

        // Agree is refused while the flag is 0, so the panel stays up.
        activity.findViewById(R.id.ty_bt).performClick();
        assertEquals("请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", lastToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.xieyi_rl).getVisibility());

        // Each tap on iv1 flips the stored xieyi flag, 1 then 0.
        activity.findViewById(R.id.iv1).performClick();
        assertEquals(1, SharedUtils.getXieyi(activity));
        activity.findViewById(R.id.iv1).performClick();
        assertEquals(0, SharedUtils.getXieyi(activity));

        activity.findViewById(R.id.xieyi3_tv).performClick();
        started(UserYinsiActivity.class);
        activity.findViewById(R.id.xieyi4_tv).performClick();
        started(UserXieyiActivity.class);

        // Refusing finishes the activity and kills the process.
        activity.findViewById(R.id.bty_bt).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
