/*
 * Shows a fixed title and the privacy_policy string resource as the page text.
 */
package com.calsatro.phonetic.user;

import com.calsatro.phonetic.R;
import com.calsatro.phonetic.TextPageActivity;

/** The privacy policy. */
public class UserYinsiActivity extends TextPageActivity {
    @Override
    protected void initView() {
        title_tv.setText("用户隐私政策");
        content_tv.setText(R.string.privacy_policy);
    }
}
