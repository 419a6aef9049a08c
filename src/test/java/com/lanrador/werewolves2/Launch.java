/*
 * Starts the game activity once under Robolectric and prints what the screen holds: toolbar title,
 * menu titles, the page URL, the full load log, which bridges are registered along with their
 * classes, and whether the splash is shown. It then calls onPageFinished by hand, since no page
 * really finishes loading, and prints the splash and WebView visibility again to show the splash
 * giving way to the page.
 */
package com.lanrador.werewolves2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.lanrador.choicescript.PageWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: plays Android's part (Robolectric), starts Werewolves2 as the launcher does and
 * prints what a person would see. Not a test, it asserts nothing: run it with
 * mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Werewolves2 activity = Robolectric.buildActivity(Werewolves2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        WebView appView = activity.findViewById(R.id.appView);
        // The extracted PageWebView shadow holds the load log and the registered interfaces.
        PageWebView webView = Shadow.extract(appView);

        System.out.println("Toolbar title: " + toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // A separator goes before every title but the first.
            items.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
        }
        System.out.println("Menu: " + items);
        // getUrl() comes from PageWebView, so it still shows the page after javascript: loads.
        System.out.println("Page in the WebView: " + appView.getUrl());
        System.out.println("Loaded into the WebView: " + webView.loads);
        StringBuilder registered = new StringBuilder();
        for (String name : new String[] {"androidStorage", "adBridge", "androidBilling", "androidSound",
                "urlSupport", "notificationBridge", "statsMode", "closer", "flavor", "androidQueryString"}) {
            Object bridge = webView.getJavascriptInterface(name);
            // Names with no registered object are left out, so a missing bridge shows only by its
            // absence.
            if (bridge != null) {
                registered.append(registered.length() == 0 ? "" : ", ").append(name).append('=').append(bridge.getClass().getSimpleName());
            }
        }
        System.out.println("JavaScript interfaces: " + registered);
        System.out.println("Splash shown: " + (activity.findViewById(R.id.splashScreen).getVisibility() == View.VISIBLE));
        // The URL passed is the page URL that getUrl() reports.
        webView.getWebViewClient().onPageFinished(appView, appView.getUrl());
        System.out.println("Page finished; splash shown: " + (activity.findViewById(R.id.splashScreen).getVisibility() == View.VISIBLE)
                + ", WebView shown: " + (appView.getVisibility() == View.VISIBLE));
    }
}
