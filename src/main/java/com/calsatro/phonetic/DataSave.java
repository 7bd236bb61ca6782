/*
 * Static values shared across screens for the whole process: the current Word, the phonetic symbol
 * list and WeChat app settings, plus a helper that turns HTML text into a Spanned.
 */
package com.calsatro.phonetic;

import android.text.Html;
import android.text.Spanned;

import com.calsatro.phonetic.entity.Word;
import com.calsatro.phonetic.main.entity.PhoneticSy;

import java.util.ArrayList;

/** Values handed between screens for the running app. */
public class DataSave {
    public static String wx_app_id = "";
    public static String wx_app_secret = "";
    public static Word nowword;
    public static ArrayList<PhoneticSy> phoneticList;

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
