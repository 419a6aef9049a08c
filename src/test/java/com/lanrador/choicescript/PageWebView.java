/*
 * Shadows WebView so that javascript: URLs act as calls into the page: every loadUrl goes into
 * loads in order, while getUrl keeps returning the last non-javascript URL.
 */
package com.lanrador.choicescript;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView as a real one behaves: a javascript: URL runs in the page and leaves
 * getUrl() on the page. Keeps every URL loaded, so that the page load stays visible after the
 * callbacks that follow it.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    public final List<String> loads = new ArrayList<String>();
    private String page;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loads.add(url);
        // Skipping javascript: URLs keeps page on the document, so a script call never looks like
        // navigation.
        if (!url.startsWith("javascript:")) page = url;
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected String getUrl() {
        return page;
    }
}
