package res;

import com.calsatro.phonetic.R;

/** The app's layouts under the names the market screen uses. */
public final class Layouts {
    public static final int activity_app_market = R.layout.activity_app_market;
    public static final int item_app_market = R.layout.item_app_market;
    public static final int dialog_qrcode = R.layout.dialog_qrcode;
}
