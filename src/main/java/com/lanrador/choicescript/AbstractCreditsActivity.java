/*
 * Shows the credits page in a WebView under a toolbar with an up button. The credits URL uses the
 * host that WebViewAssetLoader is configured to claim, so requests under /assets/ are answered
 * from the app's bundled assets rather than fetched. The inner OverridingWebViewClient sends every
 * request through that loader and reveals the view when a page finishes. It also decides which
 * navigations stay in the WebView and which go to another app through ACTION_VIEW.
 */
package com.lanrador.choicescript;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.webkit.WebViewAssetLoader;

import com.lanrador.werewolves2.R;

public class AbstractCreditsActivity extends AppCompatActivity {
    final String LOG_TAG = this.getClass().getName();
    final String creditsUrl = "https://www.gamestudio.example/assets/mygame/credits.html?embedded=1";
    WebView appView;
    WebViewAssetLoader assetLoader;
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits);
        // show back button
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // layout's toolbar.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);

        appView = findViewById(R.id.appView);

        // The asset handler strips the registered prefix, so a path such as
        // /assets/mygame/credits.html is served from the asset mygame/credits.html and the query
        // string is ignored.
        assetLoader = new WebViewAssetLoader.Builder()
                .setDomain("www.gamestudio.example")
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        appView.setWebViewClient(new OverridingWebViewClient());

        WebSettings appSettings = appView.getSettings();
        appSettings.setJavaScriptEnabled(true);
        appSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With LOAD_NO_CACHE each load goes through the asset loader again instead of reusing a
        // cached copy.
        appSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        appView.setBackgroundColor(Color.TRANSPARENT);
        appView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Remote inspection of the page is switched on only when the installed build is marked
        // debuggable.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        appView.loadUrl(creditsUrl);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true without adding items lets an empty menu show, so the toolbar offers only
        // the up button.
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public class OverridingWebViewClient extends WebViewClient {
        OverridingWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(LOG_TAG, "onPageFinished " + url);
            // The view becomes visible only after a page has finished loading, so half-rendered
            // content is never shown.
            appView.setVisibility(View.VISIBLE);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // The loader returns null for URLs outside its domain and path, and the WebView then
            // loads them the normal way.
            return assetLoader.shouldInterceptRequest(uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(LOG_TAG, "Who should handle: " + url);
            // return true to ignore null and about:blank loads
            if (url == null) return true;
            if ("about:blank".equals(url)) return true;

            // don't allow reloading the credits page;
            // check just the start of the URL
            if (url.startsWith(creditsUrl)
                    && view.getUrl().startsWith(creditsUrl)) return true;

            // return false to allow the WebView to load the file locally
            if (url.startsWith("file:///")) return false;

            // otherwise, launch the URL-opening activity
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the external viewer open in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
    }
}
