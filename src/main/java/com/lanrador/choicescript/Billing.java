/*
 * Keeps the game's in-app purchases in step with Google Play and answers the page's billing calls
 * through activity.callback. Play's answers arrive on the listener methods, which record each
 * product as a boolean purchase_<id> in the "purchases" preferences; alreadyPurchased reads those
 * flags. Very little works until the connection started by onStart reaches onBillingSetupFinished,
 * which records whether billing is supported, fetches product details, restores, and answers any
 * checkPurchase that had to wait. A restore grants what Play reports as owned and revokes what it
 * no longer reports, then restarts or reloads the page so that the page reads its state again.
 */
package com.lanrador.choicescript;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The GPS build's billing, on the Play Billing Library. A product's Play id is its name in
 * knownProducts. Google Play answers through the listener methods below.
 */
class Billing implements IBilling, BillingClientStateListener, PurchasesUpdatedListener,
        ProductDetailsResponseListener, PurchasesResponseListener, ConsumeResponseListener,
        AcknowledgePurchaseResponseListener {
    /**
     * Maps each product id to its Play details and is swapped in whole by
     * onProductDetailsResponse. It is empty until then, so getPrice answers 'guess' and purchase
     * finds nothing for the id.
     */
    private Map<String, ProductDetails> itemData = new HashMap<String, ProductDetails>();
    private final ChoiceScriptActivity activity;
    private final String LOG_TAG;
    /**
     * Holds one boolean purchase_<id> per product and the long lastPurchaseChange, in milliseconds
     * since the epoch.
     */
    private final SharedPreferences purchases;
    /**
     * Holds this class's own keys: alreadyCheckedBillingSupported, billingSupported,
     * alreadyRestored and adfreeOverride.
     */
    private final SharedPreferences settings;
    private final BillingClient billingClient;

    public Billing(ChoiceScriptActivity activity, String effectivePackage) {
        this.activity = activity;
        this.LOG_TAG = activity.LOG_TAG;
        purchases = activity.getSharedPreferences("purchases", Context.MODE_PRIVATE);
        settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // With enablePendingPurchases, Play can report purchases that are not yet paid. Those
        // arrive in a state other than PURCHASED, and both purchase listeners skip them.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    /**
     * For example, "adfree" becomes "purchase_adfree". The revoke pass in onQueryPurchasesResponse
     * relies on this prefix to tell product flags from other keys.
     */
    private String key(String product) {
        return "purchase_" + product;
    }

    private boolean isOk(BillingResult result) {
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Becomes true once onBillingSetupFinished has run, whatever its result, so that checkPurchase
     * can answer at once instead of waiting.
     */
    public boolean alreadyCheckedBillingSupported() {
        return settings.getBoolean("alreadyCheckedBillingSupported", false);
    }

    /**
     * Checks three sources in order: the activity's pre-purchased list, then the page's adfree
     * override (for adfree only), then the stored flag. A product found in none of them counts as
     * not bought.
     */
    @Override
    public boolean alreadyPurchased(String product) {
        for (String preforwardedProduct : this.activity.prePurchasedProductList) {
            if (preforwardedProduct != null && preforwardedProduct.equals(product))
                return true;
        }
        if ("adfree".equals(product) && settings.getBoolean("adfreeOverride", false)) return true;
        final String key = key(product);
        return (purchases.contains(key) && purchases.getBoolean(key, false));
    }

    @Override
    public boolean alreadyRestoredTransactions() {
        return settings.getBoolean("alreadyRestored", false);
    }

    /**
     * Starts a restore on every call. Until setup has answered, it only stashes the list, and a
     * second early call replaces the first one's list. After that it answers at once: for "adfree
     * skiponce" with nothing bought, the page gets
     * {"billingSupported":true,"adfree":false,"skiponce":false}.
     */
    @JavascriptInterface
    public void checkPurchase(String productList) {
        maybeRestoreTransactions();
        if (!alreadyCheckedBillingSupported()) {
            this.activity.actualProductList = productList;
            return;
        }
        // The value read here is the one onBillingSetupFinished stored, so a failed setup makes
        // the page see billingSupported false.
        StringBuilder json = new StringBuilder("{\"billingSupported\":").append(settings.getBoolean("billingSupported", true));
        for (String product : productList.split(" ")) {
            json.append(",\"").append(product).append("\":").append(alreadyPurchased(product));
        }
        activity.callback("checkPurchaseCallback", json.append("}").toString());
    }

    /**
     * Clears the local flag at once, before Play answers. The query's own listener then consumes
     * every owned purchase that includes the product, and onConsumeResponse only logs the outcome.
     */
    @Override
    public void consumePurchaseForTesting(final String product) {
        queryPurchases(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> owned) {
                for (Purchase purchase : owned) {
                    if (purchase.getProducts().contains(product)) consume(purchase);
                }
            }
        });
        purchases.edit().putBoolean(key(product), false).commit();
    }

    private void consume(Purchase purchase) {
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), this);
    }

    /**
     * Asks only about one-time (INAPP) products. The answer goes either to this class or to a
     * caller's own listener.
     */
    private void queryPurchases(PurchasesResponseListener listener) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), listener);
    }

    /**
     * Play's answer arrives at onQueryPurchasesResponse.
     */
    @JavascriptInterface
    public void forceRestoreTransactions() {
        queryPurchases(this);
    }

    /**
     * Returns 0 if no grant has ever been stored.
     */
    public long getLastPurchaseChange() {
        return purchases.getLong("lastPurchaseChange", 0);
    }

    /**
     * Answers priceCallback with the formatted price in single quotes, for example '$1.99', or
     * with 'guess' when no details are held for the id.
     */
    @JavascriptInterface
    public void getPrice(String product) {
        ProductDetails details = itemData.get(product);
        if (details == null) {
            activity.callback("priceCallback", "'guess'");
        } else {
            activity.callback("priceCallback", "'" + details.getOneTimePurchaseOfferDetails().getFormattedPrice() + "'");
        }
    }

    /**
     * The Play Billing Library answers through listeners, so this method always returns false and
     * never claims an activity result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    @Override
    public void maybeCheckBillingSupported() {
        // Connects only from the DISCONNECTED state, so a call made while connecting or connected
        // does not start a second setup.
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
            billingClient.startConnection(this);
        }
    }

    /**
     * Queries Play every time, whether or not a restore has already run.
     */
    @Override
    public void maybeRestoreTransactions() {
        forceRestoreTransactions();
    }

    @Override
    public void onDestroy() {
        billingClient.endConnection();
    }

    // BillingClientStateListener implementation

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Records the outcome even when setup fails, so later checkPurchase calls answer with
        // billingSupported false instead of stashing their lists.
        Log.v(LOG_TAG, "onBillingSetupFinished " + result);
        boolean supported = isOk(result);
        settings.edit()
                .putBoolean("alreadyCheckedBillingSupported", true)
                .putBoolean("billingSupported", supported)
                .commit();
        if (supported) {
            // For example, knownProducts {"adfree","skiponce"} gives two INAPP entries in one
            // details request.
            List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
            for (String product : activity.knownProducts()) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(product).setProductType(BillingClient.ProductType.INAPP).build());
            }
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), this);
            // a restore asked for before the connection was up got an error: restore now
            forceRestoreTransactions();
        }
        // the page's checkPurchase that came before this answer gets its answer now
        if (activity.actualProductList != null) {
            checkPurchase(activity.actualProductList);
        }
        // Cleared in every case. The checkPurchase call above no longer stashes its list because
        // the checked flag is already set, so a later setup answer cannot replay the list.
        activity.actualProductList = null;
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Nothing reconnects here. The next onStart reconnects through maybeCheckBillingSupported
        // once the state reads DISCONNECTED.
        Log.v(LOG_TAG, "onBillingServiceDisconnected");
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetails) {
        // Builds a fresh map and assigns it only when it is complete, so readers keep the old map
        // until then. A product missing from the new answer drops out of itemData.
        Log.v(LOG_TAG, "onProductDetailsResponse " + result);
        Map<String, ProductDetails> details = new HashMap<String, ProductDetails>();
        for (ProductDetails product : productDetails) {
            details.put(product.getProductId(), product);
        }
        itemData = details;
    }

    // PurchasesUpdatedListener implementation: the answer to purchase()

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> updated) {
        // A failed or cancelled result, or a null list, changes nothing. For each PURCHASED
        // product, the flag and a new lastPurchaseChange stamp (also copied to the activity) are
        // committed at once, and ads are judged again. skiponce is consumed so that it can be
        // bought again, and it is answered with purchaseCallback and no reload. Any other product
        // is acknowledged if Play does not yet have it as acknowledged, and then the page reloads.
        Log.v(LOG_TAG, "onPurchasesUpdated " + result);
        if (!isOk(result) || updated == null) {
            return;
        }
        for (Purchase purchase : updated) {
            // A pending purchase grants nothing here.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            for (String product : purchase.getProducts()) {
                SharedPreferences.Editor purchaseEditor = purchases.edit();
                Log.v(LOG_TAG, key(product) + ": true");
                purchaseEditor.putBoolean(key(product), true);
                long lastPurchaseChange = System.currentTimeMillis();
                activity.lastPurchaseChange = lastPurchaseChange;
                purchaseEditor.putLong("lastPurchaseChange", lastPurchaseChange);
                purchaseEditor.commit();
                activity.manageAdPurchase();
                if ("skiponce".equals(product)) {
                    consume(purchase);
                    activity.callback("purchaseCallback");
                } else {
                    if (!purchase.isAcknowledged()) {
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build(), this);
                    }
                    // reload so that this new purchase takes effect now
                    activity.appView.reload();
                }
            }
        }
    }

    // PurchasesResponseListener implementation: the answer to forceRestoreTransactions()

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> owned) {
        // Any failure answers restoreCallback('error') and leaves every flag untouched.
        Log.v(LOG_TAG, "onQueryPurchasesResponse " + result);
        if (!isOk(result)) {
            activity.callback("restoreCallback", "'error'");
            return;
        }
        // Collects the preference keys (purchase_<id>) that Play reports as owned, for the revoke
        // pass below.
        Set<String> productsPurchased = new HashSet<String>();
        SharedPreferences.Editor purchaseEditor = purchases.edit();
        // Set only when a flag turns from false or missing to true, so owning something already
        // recorded counts as no change.
        boolean grantedSomething = false;
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            for (String product : purchase.getProducts()) {
                String key = key(product);
                productsPurchased.add(key);
                if (!purchases.getBoolean(key, false)) {
                    purchaseEditor.putBoolean(key, true);
                    grantedSomething = true;
                }
            }
        }
        // lastPurchaseChange moves only when something is granted, never when something is
        // revoked.
        if (grantedSomething) {
            long lastPurchaseChange = System.currentTimeMillis();
            activity.lastPurchaseChange = lastPurchaseChange;
            purchaseEditor.putLong("lastPurchaseChange", lastPurchaseChange);
        }
        boolean revokedSomething = false;
        // Reads the committed values, so grants still pending in purchaseEditor are not seen;
        // those keys are in productsPurchased anyway. Non-product keys and skiponce are skipped,
        // because skiponce is consumed and therefore never reported as owned.
        for (String key : purchases.getAll().keySet()) {
            if (!key.startsWith("purchase_") || "purchase_skiponce".equals(key)) continue;
            if (!purchases.getBoolean(key, false)) continue;
            if (!productsPurchased.contains(key)) {
                Log.v(LOG_TAG, "Revoking: " + key);
                purchaseEditor.putBoolean(key, false);
                // Losing adfree alone does not restart the game; ads come back through
                // manageAdPurchase below.
                if (!"purchase_adfree".equals(key)) revokedSomething = true;
            }
        }
        purchaseEditor.commit();
        activity.manageAdPurchase();
        // A revoke wins over a grant: restartGame is sent and the page does not reload. For
        // example, with chapter2 and skiponce stored and Play owning adfree, adfree is granted and
        // chapter2 is revoked, so the page gets restartGame.
        if (revokedSomething) {
            activity.callback("restartGame");
        } else if (grantedSomething) {
            // reload so that this new purchase takes effect now
            activity.appView.reload();
        }
        // The nag is judged 2000 ms later, after the flags above are committed.
        activity.appView.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.maybeNag();
            }
        }, 2000);
        settings.edit().putBoolean("alreadyRestored", true).commit();
        // restoreCallback goes out only when nothing changed; otherwise the restart or the reload
        // takes its place.
        if (!revokedSomething && !grantedSomething) {
            activity.callback("restoreCallback");
        }
    }

    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
        Log.v(LOG_TAG, "onConsumeResponse " + result);
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        Log.v(LOG_TAG, "onAcknowledgePurchaseResponse " + result);
    }

    /**
     * Each start connects if the client is disconnected. Product details and restores wait for the
     * setup answer.
     */
    public void onStart() {
        Log.v(LOG_TAG, "Billing onStart");
        maybeCheckBillingSupported();
    }

    public void onStop() {
        Log.v(LOG_TAG, "Billing onStop");
    }

    /**
     * Returns null when a flow was launched or a reload started. On any exception, it logs the
     * error and returns the stack trace text to the page.
     */
    @JavascriptInterface
    public String purchase(String product) {
        try {
            // if it's already purchased, just reload so we'll fetch the purchase state again
            if (!purchases.getBoolean(key(product), false)) {
                // A restore runs first, so the stored flags catch up with anything Play already
                // owns.
                maybeRestoreTransactions();
                // Uses the details held for the id in itemData, which onProductDetailsResponse
                // fills.
                BillingFlowParams.ProductDetailsParams details = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(itemData.get(product)).build();
                billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(details)).build());
            } else {
                activity.appView.reload();
            }
            return null;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error purchasing product " + product, e);
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            return stackTrace.toString();
        }
    }

    @JavascriptInterface
    public void updateAdfree(boolean iapDisabled) {
        settings.edit().putBoolean("adfreeOverride", iapDisabled).commit();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.manageAdPurchase();
            }
        });
    }
}
