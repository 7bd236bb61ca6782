/*
 * Makes a layout's Toolbar an AppCompat activity's action bar, with the bar's own title switched
 * off.
 */
package ui;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ToolbarHelper {
    /** Makes the layout's toolbar the screen's action bar; its own title view shows the title. */
    public static void setupToolbar(AppCompatActivity activity, Toolbar toolbar) {
        // A layout with no toolbar leaves the activity untouched.
        if (toolbar == null) {
            return;
        }
        activity.setSupportActionBar(toolbar);
        // Read back after setSupportActionBar, so the title flag lands on the bar wrapping this
        // toolbar.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }
}
