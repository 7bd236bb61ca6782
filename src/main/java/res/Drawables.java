package res;

import com.calsatro.phonetic.R;

/** The app's drawable resources under the names the market screen uses. */
public final class Drawables {
    public static final int qrcode_logo = R.drawable.qrcode_logo;
}
