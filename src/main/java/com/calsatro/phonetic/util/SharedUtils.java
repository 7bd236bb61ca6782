/*
 * Wraps one private SharedPreferences store named phonetic, with a string getter and putter per
 * key plus int values under welcome_ad and xieyi. Strings default to "" and ints to 0 when a key
 * is absent. Callers store the user and book as JSON text. clearAll also wipes the kaouyu store,
 * which SelectUserDialog and Transformfunc.getDeviceID use too.
 */
package com.calsatro.phonetic.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored values, in one SharedPreferences store; a getter gives "" or 0 when nothing is stored. */
public class SharedUtils {
    private static final String STORE = "phonetic";

    /**
     * getSharedPreferences returns the same instance for a name within the process, so calling it
     * on every access is cheap and sees earlier writes.
     */
    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key) {
        return store(context).getString(key, "");
    }

    private static void put(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after a put already sees the new value.
        store(context).edit().putString(key, value).apply();
    }

    public static String getUser(Context context) { return get(context, "user"); }

    public static void putUser(Context context, String value) { put(context, "user", value); }

    public static String getUserId(Context context) { return get(context, "user_id"); }

    public static void putUserId(Context context, String value) { put(context, "user_id", value); }

    public static String getBook(Context context) { return get(context, "book"); }

    public static void putBook(Context context, String value) { put(context, "book", value); }

    public static void putBookId(Context context, String value) { put(context, "book_id", value); }

    public static String getBookStatus(Context context) { return get(context, "book_status"); }

    public static void putBookStatus(Context context, String value) { put(context, "book_status", value); }

    public static String getOut_trade_no(Context context) { return get(context, "out_trade_no"); }

    public static void putOut_trade_no(Context context, String value) { put(context, "out_trade_no", value); }

    public static String getAppAds(Context context) { return get(context, "app_ads"); }

    public static void putAppAds(Context context, String value) { put(context, "app_ads", value); }

    public static void putAppShares(Context context, String value) { put(context, "app_shares", value); }

    public static void putWXOpenId(Context context, String value) { put(context, "wx_openid", value); }

    public static int getWelcomeAd(Context context) { return store(context).getInt("welcome_ad", 0); }

    public static void putWelcomeAd(Context context, int value) { store(context).edit().putInt("welcome_ad", value).apply(); }

    public static int getXieyi(Context context) { return store(context).getInt("xieyi", 0); }

    public static void putXieyi(Context context, int value) { store(context).edit().putInt("xieyi", value).apply(); }

    /** Deletes every stored value, the start screen's "kaouyu" store of user and book ids too. */
    public static void clearAll(Context context) {
        // commit writes synchronously, so both stores are empty on disk by the time the method
        // returns. The stored DeviceID goes too, so getDeviceID makes a new one afterwards.
        store(context).edit().clear().commit();
        context.getSharedPreferences("kaouyu", Context.MODE_PRIVATE).edit().clear().commit();
    }
}
