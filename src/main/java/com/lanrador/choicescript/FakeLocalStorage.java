/*
 * Backs the page's localStorage with a SharedPreferences file, one entry per key, and also reports
 * the text zoom the page should use.
 */
package com.lanrador.choicescript;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page's localStorage, kept in the "settings" preferences. The page keeps its login as the
 * item PS&lt;storeName&gt;PSlogin; the activity reads "storeName" and "login" from it.
 */
public class FakeLocalStorage {
    /**
     * The group is greedy: "PSmyGamePSlogin" gives the storeName "myGame".
     */
    private static final Pattern LOGIN_KEY = Pattern.compile("^PS(.+)PSlogin$");
    private final SharedPreferences settings;
    private final int textZoom;

    public FakeLocalStorage(Context context, SharedPreferences settings, int textZoom) {
        this.settings = settings;
        this.textZoom = textZoom;
    }

    @JavascriptInterface
    public String getItem(String key) {
        // upgraded preferences may hold numbers and booleans as well as strings
        Object value = settings.getAll().get(key);
        // A non-string value comes back as text, so a stored boolean true becomes "true"; a
        // missing key gives null.
        return value == null ? null : String.valueOf(value);
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        SharedPreferences.Editor editor = settings.edit().putString(key, value);
        Matcher login = LOGIN_KEY.matcher(key);
        if (login.matches()) {
            // The item and the keys derived from it go out in one commit.
            editor.putString("storeName", login.group(1)).putBoolean("login", true);
        }
        editor.commit();
    }

    @JavascriptInterface
    public void removeItem(String key) {
        SharedPreferences.Editor editor = settings.edit().remove(key);
        if (LOGIN_KEY.matcher(key).matches()) {
            // Removing the login item clears the login flag but leaves storeName as it was.
            editor.putBoolean("login", false);
        }
        editor.commit();
    }

    @JavascriptInterface
    public int getTextZoom() {
        return textZoom;
    }
}
