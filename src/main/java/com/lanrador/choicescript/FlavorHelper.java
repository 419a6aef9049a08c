/*
 * Tells the page, through a JavaScript interface, whether this is the Amazon build, as fixed at
 * construction.
 */
package com.lanrador.choicescript;

import android.webkit.JavascriptInterface;

public class FlavorHelper {
    private final boolean isAmazon;

    public FlavorHelper(boolean isAmazon) {
        this.isAmazon = isAmazon;
    }

    @JavascriptInterface
    public boolean isAmazon() {
        return isAmazon;
    }
}
