/*
 * Drives the game activity through Robolectric the way a player and the page would, and checks
 * what each action leaves behind: toolbar title and menu, URLs loaded into the WebView, registered
 * JavaScript bridges, started intents, dialogs, alarms, notifications and media. Each test starts
 * a fresh screen through the shared start helper and then reads results back through helpers such
 * as loads, lastLoad, menu, bridge and nextStarted. Calls the activity makes into the page show up
 * as javascript: entries in the load list, which the PageWebView shadow keeps in order. Bridges
 * are cast to their concrete classes and called directly, as the page's script would call them.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import com.applovin.mediation.ads.MaxAdView;
import com.lanrador.werewolves2.AchievementsActivity;
import com.lanrador.werewolves2.CreditsActivity;
import com.lanrador.werewolves2.LoginActivity;
import com.lanrador.werewolves2.R;
import com.lanrador.werewolves2.StatsActivity;
import com.lanrador.werewolves2.UpgradeActivity;
import com.lanrador.werewolves2.Werewolves2;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 1-4 and 7-18 of shared/JOBS.md, as a person and the page use them. */
public class GameTest extends ScreenTest {
    /**
     * Reads the whole response the client serves for url as one UTF-8 string: the \\A delimiter
     * matches only at the start of input, so next() returns everything. If shouldInterceptRequest
     * answers null, getData() throws, so a URL that is not served locally fails here instead of
     * reading as empty.
     */
    static String served(WebViewClient client, WebView view, String url) throws Exception {
        InputStream page = client.shouldInterceptRequest(view, url).getData();
        return new Scanner(page, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void startShowsTheGamePageWithEveryBridge() throws Exception {
        start(Werewolves2.class, null);
        assertEquals("Werewolves 2", activity.getSupportActionBar().getTitle());
        assertEquals(GAME, loads().get(0));
        for (String name : new String[] {"androidStorage", "adBridge", "androidBilling", "androidSound", "urlSupport",
                "notificationBridge", "statsMode", "closer", "flavor", "androidQueryString"}) {
            assertTrue(name, bridge(name) != null);
        }
        // With no intent data the query string bridge reports a bare ?, unlike the ?forcedScene=
        // value that secondary screens get.
        assertEquals("?", ((ChoiceScriptActivity.QueryString) bridge("androidQueryString")).get());
        WebViewClient client = shadowOf(activity.appView).getWebViewClient();
        // GAME is an https URL, yet the client answers it from shouldInterceptRequest, so the page
        // text can be read with no network.
        assertTrue(served(client, activity.appView, GAME).contains("Werewolves 2"));
        View splash = activity.findViewById(R.id.splashScreen);
        // Until the page finishes, the splash is shown and the WebView is GONE; onPageFinished
        // swaps the two.
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, activity.appView.getVisibility());
        client.onPageFinished(activity.appView, GAME);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, activity.appView.getVisibility());
    }

    /**
     * Game subclass whose only change is an intercept target holding an HTML-escaped ampersand,
     * used to check that start-up rejects such a map.
     */
    public static class EscapedLinkGame extends Werewolves2 {
        @Override
        public Map<String, String> linkIntercepts() {
            return Collections.singletonMap("https://a.example/", "https://b.example/?x=1&amp;y=2");
        }
    }

    @Test
    public void escapedAmpersandInAnInterceptStopsTheStart() {
        // Start-up runs inside setup(), so the failure comes out of start as a RuntimeException;
        // the message must name the &amp; rule so that an unrelated crash does not pass.
        try {
            start(EscapedLinkGame.class, null);
            fail("started with an escaped link");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e), String.valueOf(e).contains("&amp; is forbidden"));
        }
    }

    @Test
    public void savedProgressOutlivesTheActivityAndOldPreferencesMoveOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // Values written to the old preferences file before the first start must reach the storage
        // bridge; the int 3 comes back as the string "3".
        context.getSharedPreferences("Werewolves2", Context.MODE_PRIVATE).edit()
                .putString("chapter", "2").putInt("wolves", 3).commit();
        start(Werewolves2.class, null);
        FakeLocalStorage storage = (FakeLocalStorage) bridge("androidStorage");
        assertEquals("2", storage.getItem("chapter"));
        assertEquals("3", storage.getItem("wolves"));
        // A fresh start reports a text zoom of 100.
        assertEquals(100, storage.getTextZoom());
        storage.setItem("save", "moon");
        // Changing the old preference after the move checks that the copy happens once: after
        // recreation, chapter still reads 2, not 9.
        context.getSharedPreferences("Werewolves2", Context.MODE_PRIVATE).edit().putString("chapter", "9").commit();

        // recreate() builds a new activity with new bridges, so storage is fetched again; "moon"
        // still being there shows the saved data outlives the activity.
        activity = controller.recreate().get();
        storage = (FakeLocalStorage) bridge("androidStorage");
        assertEquals("moon", storage.getItem("save"));
        assertEquals("2", storage.getItem("chapter"));
        storage.removeItem("save");
        assertNull(storage.getItem("save"));
    }

    @Test
    public void statsModeFromTheMenuLeavesByBackAndUpAndSurvivesRecreation() {
        start(Werewolves2.class, null);
        pick("Show Stats");
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Stats", bar.getTitle());
        // Stats mode shows the up arrow, calls window.showStats() and empties the menu.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(lastLoad().contains("window.showStats()"));
        assertEquals(0, menu().size());

        // After recreation the title still reads Stats, so the mode survives the rebuild.
        activity = controller.recreate().get();
        assertEquals("Stats", activity.getSupportActionBar().getTitle());
        // Back leaves stats mode without finishing the activity, and it adds no page call after
        // showStats.
        activity.onBackPressed();
        assertEquals("Werewolves 2", activity.getSupportActionBar().getTitle());
        assertTrue(lastLoad().contains("window.showStats()"));
        assertFalse(activity.isFinishing());

        pick("Show Stats");
        // The up arrow reaches the activity as a menu item with android.R.id.home; afterwards the
        // full menu, Restart included, is back.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals("Werewolves 2", activity.getSupportActionBar().getTitle());
        assertTrue(hasItem("Restart"));
    }

    @Test
    public void thePageLeavesStatsMode() {
        start(Werewolves2.class, null);
        ChoiceScriptActivity.StatsMode stats = (ChoiceScriptActivity.StatsMode) bridge("statsMode");
        pick("Show Stats");
        // The bridge reports the same stats mode that the menu pick switched on.
        assertTrue(stats.get());
        stats.returnToGame();
        assertFalse(stats.get());
        assertTrue(lastLoad().contains("window.showStats()"));

        pick("Show Stats");
        // The three strings reach window.redirectScene as quoted arguments, and the redirect also
        // leaves stats mode, as the title shows.
        stats.redirectFromStats("wolfden", "night", "12");
        assertEquals("Werewolves 2", activity.getSupportActionBar().getTitle());
        assertTrue(lastLoad().contains("window.redirectScene(\"wolfden\",\"night\",\"12\")"));

        pick("Show Stats");
        // The checkpoint slot reaches the page quoted, as "2", not as a number.
        stats.restoreCheckpointFromStats("2");
        assertFalse(stats.get());
        assertTrue(lastLoad().contains("window.restoreCheckpoint(\"2\")"));
    }

    @Test
    public void restartAsksFirst() {
        start(Werewolves2.class, null);
        pick("Restart");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Start over?", shadowOf(dialog).getTitle());
        String before = lastLoad();
        // The negative button must leave the load list unchanged; only the positive button calls
        // window.restartGame().
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(before, lastLoad());

        pick("Restart");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(lastLoad().contains("window.restartGame()"));
    }

    @Test
    public void bannerUnlessAdFreeAndTheInterstitialAnswersWhenNoneIsReady() {
        start(Werewolves2.class, null);
        ViewGroup main = activity.findViewById(R.id.mainLayout);
        // The banner is added as the last child of the main layout, so checking the last child
        // finds it.
        assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof MaxAdView);
        ((AppLovinAdBridge) bridge("adBridge")).displayFullScreenAdvertisement();
        assertTrue(lastLoad().contains("window.advertisementCallback()"));

        ((Billing) bridge("androidBilling")).updateAdfree(true);
        // idle() runs any work the update posted before the layout is checked again.
        idle();
        assertFalse(main.getChildAt(main.getChildCount() - 1) instanceof MaxAdView);
    }

    @Test
    public void achievementsOpenOnTheirOwnScene() {
        start(Werewolves2.class, null);
        pick("Achievements");
        Intent intent = nextStarted();
        assertEquals(AchievementsActivity.class.getName(), intent.getComponent().getClassName());
        // The same intent then starts the achievements screen, just as Android would deliver it.
        assertEquals("Werewolves2", intent.getStringExtra("choiceScriptParent"));
        start(AchievementsActivity.class, intent);
        assertOpensOnScene("achievements");
    }

    @Test
    public void upgradeAndStatsScreensOpenOnTheirOwnScenes() {
        // These screens start with a null intent and still open on their scene, so the scene comes
        // from the screen class, not from the intent.
        start(UpgradeActivity.class, null);
        assertOpensOnScene("upgrade");
        start(StatsActivity.class, null);
        assertOpensOnScene("stats");
    }

    @Test
    public void aboutOpensTheCreditsWhichSendLinksOutAndRefuseReloads() throws Exception {
        start(Werewolves2.class, null);
        pick("About");
        Intent intent = nextStarted();
        assertEquals(CreditsActivity.class.getName(), intent.getComponent().getClassName());
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, intent).setup().get();
        WebView view = credits.findViewById(R.id.appView);
        // The credits page is whatever URL the credits screen loaded first, and the content served
        // for it must contain Credits.
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(served(client, view, url).contains("Credits"));
        assertTrue((credits.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The credits page's own URL and about:blank are consumed without starting anything, which
        // is how reloads are refused.
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertNull(shadowOf(credits).getNextStartedActivity());
        // Local asset files return false, so the WebView loads them in place; any other URL goes
        // out as an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/x.html"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://studio.example/other"));
        Intent out = shadowOf(credits).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://studio.example/other", out.getDataString());

        // up returns to the running game: its parent, which is never stacked twice
        ComponentName up = NavUtils.getParentActivityIntent(credits).getComponent();
        assertEquals(Werewolves2.class.getName(), up.getClassName());
        // launchMode is read from the package manager, so this checks the manifest entry for the
        // parent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, credits.getPackageManager().getActivityInfo(up, 0).launchMode);
    }

    @Test
    public void signInThroughThePageThenSignOut() {
        start(Werewolves2.class, null);
        // start() below replaces controller and activity with the login screen's, so the game's
        // controller is kept here.
        ActivityController<? extends ChoiceScriptActivity> game = controller;
        assertFalse(hasItem("Sign Out"));
        pick("Sign In");
        Intent intent = nextStarted();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing and stopping the game puts it behind the login screen, as the back stack would.
        game.pause().stop();

        start(LoginActivity.class, intent);
        assertOpensOnScene("login");
        ((FakeLocalStorage) bridge("androidStorage")).setItem("PSwolfstorePSlogin", "token");
        controller.pause().stop().destroy();

        // Restarting and resuming the game after the login screen is destroyed must reload its
        // page exactly once and show Sign Out.
        activity = game.restart().resume().get();
        assertEquals(1, shadowOf(activity.appView).getReloadInvocations());
        assertTrue(hasItem("Sign Out"));
        // Being ad-free before sign-out lets the test see that signing out also drops the
        // purchase.
        activity.billing.updateAdfree(true);
        pick("Sign Out");
        FakeLocalStorage storage = (FakeLocalStorage) bridge("androidStorage");
        // Sign-out clears the key, forgets the purchase and reloads again, which makes two reloads
        // in all.
        assertNull(storage.getItem("PSwolfstorePSlogin"));
        assertFalse(activity.billing.alreadyPurchased("adfree"));
        assertEquals(2, shadowOf(activity.appView).getReloadInvocations());
        // the page signs in and out by itself
        storage.setItem("PSwolfstorePSlogin", "token");
        storage.removeItem("PSwolfstorePSlogin");
        // Removing the key makes storage report login as the string "false".
        assertEquals("false", storage.getItem("login"));
    }

    @Test
    public void theOtherMenuItems() {
        start(Werewolves2.class, null);
        pick("Blog");
        // Blog and Contact Us leave the app through intents whose data is the URL or the mailto
        // address.
        assertEquals("http://www.studio.example/blog/", nextStarted().getDataString());
        pick("Contact Us");
        assertEquals("mailto:support-werewolves2-gps@studio.example", nextStarted().getDataString());
        // Each pair is a menu title and the page function it must call; the title doubles as the
        // assertion message, so a failure names the item.
        String[][] callbacks = {{"More Games", "moreGames"}, {"Subscribe", "subscribeLink"}, {"Settings", "textOptionsMenu"}};
        for (String[] item : callbacks) {
            pick(item[0]);
            assertTrue(item[0], lastLoad().contains("window." + item[1] + "()"));
        }
    }

    @Test
    public void linksFromTheGamePage() {
        start(Werewolves2.class, null);
        WebViewClient client = shadowOf(activity.appView).getWebViewClient();
        WebView view = activity.appView;
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/a"));
        Intent out = nextStarted();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://elsewhere.example/a", out.getDataString());

        // linkIntercepts is read on each link, so an entry added after start applies at once and
        // the link opens its replacement outside.
        activity.linkIntercepts.put("https://old.example/", "https://new.example/");
        assertTrue(client.shouldOverrideUrlLoading(view, "https://old.example/"));
        assertEquals("https://new.example/", nextStarted().getDataString());

        // The custom scheme becomes a store intent whose extra carries the text after ://, here
        // 9781234.
        assertTrue(client.shouldOverrideUrlLoading(view, "choiceofgamesnook://9781234"));
        Intent nook = nextStarted();
        assertEquals("com.bn.sdk.shop.details", nook.getAction());
        assertEquals("9781234", nook.getStringExtra("product_details_ean"));

        // null, about:blank and the game URL with a query are all consumed; one null from
        // nextStarted() covers all three.
        assertTrue(client.shouldOverrideUrlLoading(view, (String) null));
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertTrue(client.shouldOverrideUrlLoading(view, GAME + "?scene=2"));
        assertNull(nextStarted());
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/local.html"));
    }

    @Test
    public void thePagePlaysASoundThatStopsOnPause() throws Exception {
        start(Werewolves2.class, null);
        String sound = "mygame/placeholder.wav";
        // The transform gives the asset's file descriptor a data source keyed by path plus offset,
        // so the media info added next matches what the bridge opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> sound + offset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getAssets().openFd(sound)),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        // The one-element array lets the lambda hand the created shadow back out.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((MediaPlayer made, ShadowMediaPlayer shadow) -> player[0] = shadow);
        ((SoundPlayer) bridge("androidSound")).play(sound);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        controller.pause();
        // Pausing the activity releases the player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    @Test
    public void aReminderPostsANotificationThatOpensTheGame() throws Exception {
        start(Werewolves2.class, null);
        ((NotificationBridge) bridge("notificationBridge")).scheduleNotification("The moon is full", 60);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The trigger is compared with now plus 59 000 ms, a second short of 60 s, to allow for
        // time passing between scheduling and checking.
        assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() + 59_000);
        // Sending the alarm's PendingIntent by hand and idling stands in for the alarm going off.
        alarm.operation.send();
        idle();

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("The moon is full", shadowOf(posted).getContentText());
        assertEquals(Werewolves2.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        controller.pause().resume();
        // Coming back to the game clears the posted notification.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void thePageAsksWhetherALinkCanBeOpened() {
        start(Werewolves2.class, null);
        UrlSupportDetector detector = (UrlSupportDetector) bridge("urlSupport");
        // With nothing to resolve the URL the detector says no; one resolve entry for that exact
        // VIEW intent makes it say yes, so the answer comes from the package manager.
        assertFalse(detector.isSupported("https://elsewhere.example/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/")), browser);
        assertTrue(detector.isSupported("https://elsewhere.example/"));
    }

    @Test
    public void thePagesAlertShowsAsADialog() {
        start(Werewolves2.class, null);
        // A mock JsResult records whether the dialog confirms it.
        JsResult result = mock(JsResult.class);
        // onJsAlert returns true because the app shows the alert itself, in a dialog titled with
        // the screen title.
        assertTrue(shadowOf(activity.appView).getWebChromeClient().onJsAlert(activity.appView, GAME, "Beware", result));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Werewolves 2", shadowOf(dialog).getTitle());
        assertEquals("Beware", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The confirm is checked only after the click and an idle, once any posted work has run.
        verify(result).confirm();
    }

    @Test
    public void thePageClosesTheScreenEvenInStatsMode() {
        start(Werewolves2.class, null);
        pick("Show Stats");
        ((ChoiceScriptActivity.Closer) bridge("closer")).close();
        // The page's close call finishes the activity even in stats mode, where back only leaves
        // the mode.
        assertTrue(activity.isFinishing());
    }
}
