package com.calsatro.phonetic.user;

import android.view.View;
import android.widget.TextView;

import com.calsatro.phonetic.BaseActivity;
import com.calsatro.phonetic.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/** The privacy policy. */
@ContentView(R.layout.activity_text)
public class UserYinsiActivity extends BaseActivity {
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.content_tv)
    private TextView content_tv;

    @Override
    protected void initView() {
        title_tv.setText("用户隐私政策");
        content_tv.setText(R.string.privacy_policy);
    }

    @Event(R.id.left_ll)
    private void back(View view) {
        finish();
    }
}
