/*
 * Shows a fixed title and the user_agreement string resource as the page text.
 */
package com.calsatro.phonetic.user;

import com.calsatro.phonetic.R;
import com.calsatro.phonetic.TextPageActivity;

/** The user agreement. */
public class UserXieyiActivity extends TextPageActivity {
    @Override
    protected void initView() {
        title_tv.setText("用户服务协议");
        content_tv.setText(R.string.user_agreement);
    }
}
