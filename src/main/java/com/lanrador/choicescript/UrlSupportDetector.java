/*
 * Tells the page whether any installed app can open a URL, by asking the package manager to
 * resolve a VIEW intent for it.
 */
package com.lanrador.choicescript;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class UrlSupportDetector {
    private final Context context;

    public UrlSupportDetector(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public boolean isSupported(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
