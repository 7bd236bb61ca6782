package res;

import com.calsatro.phonetic.R;

/** The app's style resources under the names the market screen uses. */
public final class Styles {
    public static final int qrcode_dialog = R.style.qrcode_dialog;
}
