/*
 * Runs Robolectric tests that drive the billing classes by hand. For Google Play, a Mockito
 * BillingClient is swapped into Billing, and the test calls Billing's listener methods with chosen
 * results. It then checks the stored flags, the JavaScript sent to the page, reload counts, menu
 * items, the banner and the nag dialog. Amazon billing is fed receipts and responses built in the
 * test, FakeBilling is checked against a pre-purchased list, and the last test checks how the
 * Amazon build handles links.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.applovin.mediation.ads.MaxAdView;
import com.lanrador.werewolves2.R;
import com.lanrador.werewolves2.UpgradeActivity;
import com.lanrador.werewolves2.Werewolves2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 5, 6, 19 and 20 of shared/JOBS.md; the test plays the store's part. */
public class BillingTest extends ScreenTest {
    /**
     * The mocked Play client put into billing. Its calls do nothing and return no answers, and the
     * tests check them with verify.
     */
    BillingClient play;
    /**
     * The activity's own Billing bridge, driven by calling its listener methods directly.
     */
    Billing billing;

    /** Starts the game with Google Play reachable: the test answers for it. */
    void startWithPlay(Class<? extends ChoiceScriptActivity> game) throws Exception {
        // After start, the bridge registered as "androidBilling" gets the mock in its private
        // final billingClient field, so nothing reaches a real store. The setup answer then
        // records billing as supported, and details for adfree and skiponce fill itemData.
        // Finally, the options menu is invalidated so the menu is rebuilt with billing available.
        start(game, null);
        billing = (Billing) bridge("androidBilling");
        play = mock(BillingClient.class);
        Field client = Billing.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(billing, play);
        // The details query and the restore started by setup go to the mock and get no answer, so
        // the details are fed by hand on the next line.
        billing.onBillingSetupFinished(result(BillingResponseCode.OK));
        billing.onProductDetailsResponse(result(BillingResponseCode.OK), Arrays.asList(details("adfree"), details("skiponce")));
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Builds a ProductDetails from JSON through its private one-string constructor. 1990000 micros
     * is 1.99 in USD, and getPrice passes on the formattedPrice "$1.99" unchanged.
     */
    static ProductDetails details(String product) throws Exception {
        Constructor<ProductDetails> fromJson = ProductDetails.class.getDeclaredConstructor(String.class);
        fromJson.setAccessible(true);
        return fromJson.newInstance("{\"productId\":\"" + product + "\",\"type\":\"inapp\",\"title\":\"t\",\"name\":\"n\","
                + "\"description\":\"d\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,"
                + "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.99\"}}");
    }

    SharedPreferences purchases() {
        return activity.getSharedPreferences("purchases", Context.MODE_PRIVATE);
    }

    /**
     * The banner counts as shown when the main layout's last child is the ad view.
     */
    boolean bannerShown() {
        ViewGroup main = activity.findViewById(R.id.mainLayout);
        return main.getChildAt(main.getChildCount() - 1) instanceof MaxAdView;
    }

    /**
     * Without a setup answer, the Upgrade item is hidden. With one, buying adfree launches the
     * flow, records the flag and a nonzero lastPurchaseChange, acknowledges the purchase, drops
     * the banner and reloads exactly once. After a pause and resume, Upgrade is gone, and
     * destroying the activity ends the Play connection.
     */
    @Test
    public void buyAdFreeThroughGooglePlay() throws Exception {
        start(Werewolves2.class, null);
        assertFalse("no Play Store here: billing unavailable hides Upgrade", hasItem("Upgrade"));

        startWithPlay(Werewolves2.class);
        pick("Upgrade");
        verify(play).launchBillingFlow(eq(activity), any());
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("adfree")));
        assertTrue(billing.alreadyPurchased("adfree"));
        assertTrue(purchases().getLong("lastPurchaseChange", 0) > 0);
        verify(play).acknowledgePurchase(any(), any());
        assertFalse(bannerShown());
        assertEquals(1, shadowOf(activity.appView).getReloadInvocations());
        controller.pause().resume();
        assertFalse(hasItem("Upgrade"));
        controller.pause().stop().destroy();
        verify(play).endConnection();
    }

    /**
     * A cancelled result with a null list stores nothing. A skiponce purchase is consumed and
     * answered with purchaseCallback instead of a reload, and Upgrade stays on offer.
     */
    @Test
    public void skipOnceIsConsumedAndAnswered() throws Exception {
        startWithPlay(Werewolves2.class);
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertFalse(purchases().contains("purchase_skiponce"));

        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("skiponce")));
        verify(play).consumeAsync(any(), any());
        assertTrue(lastLoad().contains("window.purchaseCallback()"));
        assertEquals(0, shadowOf(activity.appView).getReloadInvocations());
        assertTrue("skiponce never counts as buying everything", hasItem("Upgrade"));
    }

    /**
     * Once billing is set up, checkPurchase answers from the stored flags, and getPrice answers
     * from itemData, or with 'guess' for an id that has no details. A restore that succeeds with
     * nothing owned and nothing stored sends a bare restoreCallback, while a failed restore sends
     * 'error'.
     */
    @Test
    public void thePageAsksTheStore() throws Exception {
        startWithPlay(Werewolves2.class);
        billing.checkPurchase("adfree skiponce");
        assertTrue(lastLoad().contains("window.checkPurchaseCallback({\"billingSupported\":true,\"adfree\":false,\"skiponce\":false})"));
        billing.getPrice("adfree");
        assertTrue(lastLoad().contains("window.priceCallback('$1.99')"));
        billing.getPrice("chapter9");
        assertTrue(lastLoad().contains("window.priceCallback('guess')"));
        billing.forceRestoreTransactions();
        billing.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.emptyList());
        assertTrue(lastLoad().contains("window.restoreCallback()"));
        billing.onQueryPurchasesResponse(result(BillingResponseCode.ERROR), Collections.emptyList());
        assertTrue(lastLoad().contains("window.restoreCallback('error')"));
    }

    @Test
    public void checkPurchaseBeforeTheStoreAnswersIsAnsweredThen() throws Exception {
        startWithPlay(Werewolves2.class);
        // Removing this flag returns billing to its state before setup answered, so the next
        // checkPurchase only stashes its list.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("alreadyCheckedBillingSupported").commit();
        billing.checkPurchase("adfree");
        assertFalse(lastLoad().contains("checkPurchaseCallback"));
        // The second setup answer replays the stashed list.
        billing.onBillingSetupFinished(result(BillingResponseCode.OK));
        assertTrue(lastLoad().contains("window.checkPurchaseCallback({\"billingSupported\":true,\"adfree\":false})"));
    }

    /**
     * Starts with chapter2 and skiponce stored while Play owns adfree. adfree is granted, chapter2
     * is revoked, and the revoke pass skips skiponce, so restartGame goes out and the page does
     * not reload. The banner goes because adfree is now owned.
     */
    @Test
    public void restoreGrantsOwnedAndRevokesMissingProducts() throws Exception {
        startWithPlay(Werewolves2.class);
        purchases().edit().putBoolean("purchase_chapter2", true).putBoolean("purchase_skiponce", true).commit();
        billing.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.singletonList(purchase("adfree")));
        assertTrue(billing.alreadyPurchased("adfree"));
        assertFalse(billing.alreadyPurchased("chapter2"));
        assertTrue("skiponce is never revoked", billing.alreadyPurchased("skiponce"));
        assertTrue(lastLoad().contains("window.restartGame()"));
        assertTrue(billing.alreadyRestoredTransactions());
        assertFalse(bannerShown());

        // Now Play owns nothing. adfree is revoked, but adfree alone does not count as a revoke,
        // and nothing was granted, so the answer is restoreCallback.
        billing.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.emptyList());
        assertFalse("ad-free alone is revoked without a restart", billing.alreadyPurchased("adfree"));
        assertTrue(lastLoad().contains("window.restoreCallback()"));

        // Play owns chapter2 again, and a grant with no revoke reloads. The count is 1 because the
        // two earlier restores restarted the game or changed nothing visible.
        billing.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.singletonList(purchase("chapter2")));
        assertEquals(1, shadowOf(activity.appView).getReloadInvocations());
    }

    /**
     * The page's override counts for adfree only and can be switched off again. An entry in the
     * pre-purchased list counts no matter what is stored.
     */
    @Test
    public void whatCountsAsPurchased() throws Exception {
        startWithPlay(Werewolves2.class);
        billing.updateAdfree(true);
        assertTrue(billing.alreadyPurchased("adfree"));
        assertFalse(billing.alreadyPurchased("skiponce"));
        billing.updateAdfree(false);
        assertFalse(billing.alreadyPurchased("adfree"));
        activity.prePurchasedProductList = new String[] {"adfree"};
        assertTrue(billing.alreadyPurchased("adfree"));
    }

    /**
     * Knows three products: adfree and chapter2, which are bought for good, and skiponce, which is
     * consumed.
     */
    public static class TwoProductGame extends Werewolves2 {
        @Override
        public String[] knownProducts() {
            return new String[] {"adfree", "chapter2", "skiponce"};
        }
    }

    /**
     * With more than one product to buy, Upgrade opens UpgradeActivity instead of launching a
     * flow. The game is then paused, and an upgrade screen is started with its own mocked store. A
     * purchase made there makes the game's page reload once across two resume cycles.
     */
    @Test
    public void upgradeWithTwoProductsToBuyOpensTheUpgradeScreen() throws Exception {
        startWithPlay(TwoProductGame.class);
        pick("Upgrade");
        assertEquals(UpgradeActivity.class.getName(), nextStarted().getComponent().getClassName());
        verify(play, never()).launchBillingFlow(any(), any());

        // The next startWithPlay replaces controller, activity and billing, so the game's
        // controller and page are kept here.
        ActivityController<? extends ChoiceScriptActivity> game = controller.pause();
        WebView page = activity.appView;
        startWithPlay(UpgradeActivity.class);
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("adfree")));
        game.resume().pause().resume();
        assertEquals("a purchase on the upgrade screen reloads the game once", 1, shadowOf(page).getReloadInvocations());
    }

    /**
     * A successful restore schedules the nag 2 s later, and idling the main looper that long shows
     * it. A pause and resume straight after brings no new dialog.
     */
    @Test
    public void upgradeNagAtMostOnceInFiveMinutes() throws Exception {
        startWithPlay(Werewolves2.class);
        billing.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.emptyList());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AlertDialog nag = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Upgrade to the unlimited version and remove ads?", shadowOf(nag).getMessage());
        controller.pause().resume();
        assertEquals(nag, ShadowAlertDialog.getLatestDialog());

        // five minutes on: the nag's clock is the wall clock, which Robolectric leaves alone
        Field nagTimer = ChoiceScriptActivity.class.getDeclaredField("nagTimer");
        nagTimer.setAccessible(true);
        // Moves the stored time back 300,001 ms, five minutes and one millisecond, so the next
        // resume nags again. Accepting that nag launches the billing flow.
        nagTimer.setLong(activity, nagTimer.getLong(activity) - 5 * 60 * 1000 - 1);
        controller.pause().resume();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(again != nag);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        verify(play).launchBillingFlow(eq(activity), any());
    }

    @Test
    public void testConsumeConsumesTheOwnedPurchase() throws Exception {
        startWithPlay(Werewolves2.class);
        assertFalse("no product to consume is set", hasItem("Test Consume"));
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("adfree")));
        billing.consumePurchaseForTesting("adfree");
        ArgumentCaptor<PurchasesResponseListener> owned = ArgumentCaptor.forClass(PurchasesResponseListener.class);
        // Several queries reach the mock, including the restore started by setup. getValue takes
        // the last one, which is the query made by consumePurchaseForTesting, and answering it
        // with an owned adfree leads to consumeAsync.
        verify(play, atLeastOnce()).queryPurchasesAsync(any(QueryPurchasesParams.class), owned.capture());
        owned.getValue().onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.singletonList(purchase("adfree")));
        verify(play).consumeAsync(any(), any());
        assertFalse(billing.alreadyPurchased("adfree"));
    }

    /**
     * Builds an Amazon entitlement receipt whose SKU is the package name plus the product id, for
     * example com.lanrador.werewolves2.adfree.
     */
    static Receipt receipt(String product) {
        return new ReceiptBuilder().setReceiptId("r-" + product).setSku("com.lanrador.werewolves2." + product)
                .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build();
    }

    /**
     * Builds one fixed user that is attached to every response built here.
     */
    static UserData user() {
        return new UserDataBuilder().setUserId("u").setMarketplace("US").build();
    }

    /**
     * Drives AmazonBilling the same way as Billing. A successful adfree purchase is recorded and
     * reloads once, and skiponce is answered with purchaseCallback. A failed update answers
     * restoreCallback('error'), and a successful one marks the restore as done and answers
     * restoreCallback().
     */
    @Test
    public void amazonBillingBuysAndRestores() throws Exception {
        start(Werewolves2.class, null);
        AmazonBilling amazon = new AmazonBilling(activity, "Werewolves2");
        amazon.onStart();
        amazon.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(user())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(receipt("adfree")).build());
        assertTrue(amazon.alreadyPurchased("adfree"));
        assertEquals(1, shadowOf(activity.appView).getReloadInvocations());
        amazon.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(user())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(receipt("skiponce")).build());
        assertTrue(lastLoad().contains("window.purchaseCallback()"));

        amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setUserData(user())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.FAILED).build());
        assertTrue(lastLoad().contains("window.restoreCallback('error')"));
        amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setUserData(user())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setReceipts(Collections.singletonList(receipt("adfree"))).build());
        assertTrue(amazon.alreadyRestoredTransactions());
        assertTrue(lastLoad().contains("window.restoreCallback()"));
    }

    /**
     * With adfree and skiponce pre-purchased, FakeBilling's purchase returns null, and
     * checkPurchase reports no billing and exactly those two products as bought.
     */
    @Test
    public void fakeBillingCountsExactlyThePrePurchasedProducts() {
        start(Werewolves2.class, null);
        activity.prePurchasedProductList = new String[] {"adfree", "skiponce"};
        FakeBilling fake = new FakeBilling(activity);
        assertNull(fake.purchase("chapter2"));
        fake.checkPurchase("adfree skiponce chapter2");
        assertTrue(lastLoad().contains("window.checkPurchaseCallback({\"billingSupported\":false,\"adfree\":true,\"skiponce\":true,\"chapter2\":false})"));
    }

    /**
     * Sets the private isAmazon flag by reflection. A market details link is then opened as the
     * store link asserted below, which carries the package id and uses the referrer's utm_source
     * as ref. Contact Us opens a mailto link.
     */
    @Test
    public void amazonBuildRewritesMarketLinksAndWritesToItsOwnAddress() throws Exception {
        start(Werewolves2.class, null);
        Field isAmazon = ChoiceScriptActivity.class.getDeclaredField("isAmazon");
        isAmazon.setAccessible(true);
        isAmazon.set(activity, true);
        shadowOf(activity.appView).getWebViewClient().shouldOverrideUrlLoading(activity.appView,
                "market://details?id=com.lanrador.werewolves2&referrer=utm_medium%3Dapp%26utm_source%3Dgamepage");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.lanrador.werewolves2&t=YOUR_ASSOCIATE_TAG&ref=gamepage",
                nextStarted().getDataString());
        pick("Contact Us");
        assertEquals("mailto:support-werewolves2-aaa@studio.example", nextStarted().getDataString());
    }
}
