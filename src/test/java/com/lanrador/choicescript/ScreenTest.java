/*
 * Base for the screen tests: start builds an activity and records its controller and activity,
 * which every other helper reads, so start must come first. Helpers that read the menu or the
 * WebView's load list idle the main looper first, so posted work is done before anything is
 * checked. result and purchase build billing objects without a store.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lanrador.werewolves2.R;

import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** What the tests share: a screen started as Android starts it, its menu and its WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * The page every screen is expected to load first, secondary screens included.
     */
    static final String GAME = "https://www.studio.example/assets/mygame/index.html";
    ActivityController<? extends ChoiceScriptActivity> controller;
    ChoiceScriptActivity activity;

    ChoiceScriptActivity start(Class<? extends ChoiceScriptActivity> screen, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, as Android brings an
        // activity up.
        controller = Robolectric.buildActivity(screen, intent).setup();
        return activity = controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> loads() {
        idle();
        // This cast only holds when PageWebView is the WebView shadow in use.
        return Shadow.<PageWebView>extract(activity.appView).loads;
    }

    String lastLoad() {
        List<String> loads = loads();
        return loads.get(loads.size() - 1);
    }

    Object bridge(String name) {
        return shadowOf(activity.appView).getJavascriptInterface(name);
    }

    Menu menu() {
        idle();
        return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
    }

    MenuItem item(String title) {
        Menu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares against the title as a CharSequence, which need not be a
            // String; null means no item matched.
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    boolean hasItem(String title) {
        return item(title) != null;
    }

    /** A person picks the menu item with this title. */
    void pick(String title) {
        // Fails with the missing title instead of passing null on to the activity.
        assertNotNull("no menu item " + title, item(title));
        activity.onOptionsItemSelected(item(title));
        idle();
    }

    /** A secondary screen opens the game page on its own scene. */
    void assertOpensOnScene(String scene) {
        assertEquals(GAME, loads().get(0));
        assertEquals("?forcedScene=" + scene, ((ChoiceScriptActivity.QueryString) bridge("androidQueryString")).get());
        assertTrue(activity.isSecondaryActivity());
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /** A purchase as Google Play reports it. */
    static Purchase purchase(String product) throws Exception {
        // The token is token- followed by the product id, so each product gets its own token; the
        // signature is a fixed string.
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseToken\":\"token-" + product
                + "\",\"purchaseState\":1,\"acknowledged\":false}", "signature");
    }
}
