/*
 * Base for text screens: xUtils injects the activity_text layout and its title, content and action
 * views, and a tap on left_ll closes the screen. Subclasses fill these views in their hooks.
 */
package com.calsatro.phonetic;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/** A screen of a title bar with back, a text, and a button below it that is hidden until used. */
@ContentView(R.layout.activity_text)
public abstract class TextPageActivity extends BaseActivity {
    @ViewInject(R.id.title_tv)
    protected TextView title_tv;
    @ViewInject(R.id.content_tv)
    protected TextView content_tv;
    @ViewInject(R.id.action_bt)
    protected Button action_bt;

    @Event(R.id.left_ll)
    private void back(View view) {
        finish();
    }
}
