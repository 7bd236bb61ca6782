/*
 * Shows a fixed title and the contact_us string resource as the page text.
 */
package com.calsatro.phonetic.user;

import com.calsatro.phonetic.R;
import com.calsatro.phonetic.TextPageActivity;

/** How to reach the maker. */
public class ContactUsActivity extends TextPageActivity {
    @Override
    protected void initView() {
        title_tv.setText("联系我们");
        content_tv.setText(R.string.contact_us);
    }
}
