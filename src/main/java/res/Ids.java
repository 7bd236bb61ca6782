package res;

import com.calsatro.phonetic.R;

/** The app's view ids under the names the market screen uses. */
public final class Ids {
    public static final int app_icon = R.id.app_icon;
    public static final int app_title = R.id.app_title;
    public static final int detail_button = R.id.detail_button;
    public static final int link_button = R.id.link_button;
    public static final int list_view = R.id.list_view;
    public static final int progress_bar = R.id.progress_bar;
    public static final int progress_container = R.id.progress_container;
    public static final int progress_text = R.id.progress_text;
    public static final int qrcode_image = R.id.qrcode_image;
    public static final int qrcode_text = R.id.qrcode_text;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbar_back = R.id.toolbar_back;
    public static final int toolbar_title = R.id.toolbar_title;
    public static final int update_button = R.id.update_button;
}
