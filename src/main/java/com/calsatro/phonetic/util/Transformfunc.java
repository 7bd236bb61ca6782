/*
 * Holds request signing and random values for the network code. Signal turns a parameter map into
 * a signed query string or a bare signature, getNumSmallLetter makes nonces, and getDeviceID keeps
 * one random id per install.
 */
package com.calsatro.phonetic.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class Transformfunc {
    /** Shared with the back end: it signs the parameters of every request. */
    public static final String SIGN_KEY = "c4l5atr0-phonetic-2019";
    private static final String LETTERS = "0123456789abcdefghijklmnopqrstuvwxyz";
    /**
     * SecureRandom is thread-safe, so pool threads can share this one instance.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Sorts the parameters by name and signs "k1=v1&k2=v2&key=SIGN_KEY" with MD5. Mode 1 gives
     * the query string "?k1=v1&k2=v2&sign=…" (values URL-encoded); any other mode gives the
     * signature alone.
     */
    public static String Signal(Map<String, String> map, int mode) {
        StringBuilder plain = new StringBuilder();
        StringBuilder query = new StringBuilder();
        // The TreeMap copy sorts keys in natural String order, so the input map's order does not
        // matter and the caller's map is left unchanged.
        for (Map.Entry<String, String> entry : new TreeMap<>(map).entrySet()) {
            // The signed text uses raw values and keeps a trailing "&"; e.g. {b=2, a=1} gives
            // "a=1&b=2&", to which sign appends the key. The query gets "?a=1&b=2".
            plain.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            query.append(query.length() == 0 ? '?' : '&').append(entry.getKey()).append('=').append(Uri.encode(entry.getValue()));
        }
        String sign = sign(plain.toString());
        // An empty map still yields "?sign=…" in mode 1.
        return mode == 1 ? query.append(query.length() == 0 ? '?' : '&').append("sign=").append(sign).toString() : sign;
    }

    private static String sign(String sortedParams) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((sortedParams + "key=" + SIGN_KEY).getBytes(StandardCharsets.UTF_8));
            // %032x pads with leading zeros, which BigInteger drops, so the result is always 32
            // lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Wraps the checked exception so callers need not handle it.
            throw new IllegalStateException(e);
        }
    }

    public static String getNumSmallLetter(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Each character is drawn from the 36 digits and lowercase letters; n of 0 or less
            // gives an empty string.
            sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return sb.toString();
    }

    /** A random id made once for this install and kept in the start screen's store. */
    public static String getDeviceID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("kaouyu", Context.MODE_PRIVATE);
        String id = preferences.getString("DeviceID", "");
        if (id.isEmpty()) {
            // A random UUID with its dashes removed, 32 hex digits.
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("DeviceID", id).apply();
        }
        return id;
    }
}
