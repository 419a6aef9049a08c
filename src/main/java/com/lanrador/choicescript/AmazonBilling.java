/*
 * Implements the game's billing interface on the Appstore purchasing and licensing SDK. Purchase
 * state is cached in the "purchases" preferences as purchase_<product> booleans plus a
 * lastPurchaseChange timestamp, and bookkeeping flags are kept in "settings". JavaScript reads
 * this cache through checkPurchase and getPrice, which answer through activity.callback. Purchase
 * and restore requests go to PurchasingService, and its listener callbacks update the cache,
 * refresh ads with manageAdPurchase and then reload or restart the game. checkPurchase can only
 * answer after onStart has run; until then the requested list is parked in
 * activity.actualProductList and replayed.
 */
package com.lanrador.choicescript;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.amazon.device.drm.LicensingListener;
import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class AmazonBilling implements IBilling, PurchasingListener, LicensingListener {
    /**
     * Product details keyed by full SKU (prefix plus product); the map is null until
     * onProductDataResponse arrives, and getPrice then answers 'guess'.
     */
    private Map<String, Product> itemData;
    private final ChoiceScriptActivity activity;
    private final String LOG_TAG;
    private final SharedPreferences purchases;
    private final SharedPreferences settings;
    /**
     * The activity class's package name followed by a dot; every SKU is this prefix plus a product
     * name, so prefix "a.b." and product "adfree" give the SKU "a.b.adfree".
     */
    private final String skuPrefix;

    public AmazonBilling(ChoiceScriptActivity activity, String effectivePackage) {
        this.activity = activity;
        this.skuPrefix = activity.getClass().getPackage().getName() + ".";
        this.LOG_TAG = activity.LOG_TAG;
        purchases = activity.getSharedPreferences("purchases", Context.MODE_PRIVATE);
        settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Both calls only start work; the results arrive later through the listener methods of
        // this object.
        LicensingService.verifyLicense(activity, this);

        PurchasingService.registerListener(activity, this);
    }

    private String key(String product) {
        return "purchase_" + product;
    }

    private String skuToProduct(String sku) {
        // A receipt whose SKU lacks this app's prefix throws here and aborts the listener callback
        // that is handling it.
        if (!sku.startsWith(skuPrefix)) {
            throw new RuntimeException("SKU " + sku + " doesn't start with " + skuPrefix);
        }
        return sku.substring(skuPrefix.length());
    }

    public boolean alreadyCheckedBillingSupported() {
        // whether the billing supported check has already been done
        return settings.getBoolean("alreadyCheckedBillingSupported", false);
    }

    @Override
    public boolean alreadyPurchased(String product) {
        // Products in the activity's pre-purchased list count as owned without any store record.
        for (String preforwardedProduct : this.activity.prePurchasedProductList) {
            if (preforwardedProduct != null && preforwardedProduct.equals(product))
                return true;
        }
        // adfree can also be granted by the adfreeOverride setting that updateAdfree writes.
        if ("adfree".equals(product) && settings.getBoolean("adfreeOverride", false)) return true;
        final String key = key(product);
        return (purchases.contains(key) && purchases.getBoolean(key, false));
    }

    @Override
    public boolean alreadyRestoredTransactions() {
        return settings.getBoolean("alreadyRestored", false);
    }

    @JavascriptInterface
    public void checkPurchase(String productList) {
        // Every check also asks the store for a full purchase update, so the cache may change
        // shortly after this answer.
        maybeRestoreTransactions();
        if (!alreadyCheckedBillingSupported()) {
            // Before onStart has marked billing as checked, the list is parked and replayed from
            // onStart; only the most recent list is kept.
            this.activity.actualProductList = productList;
            return;
        }
        // Builds JSON such as {"billingSupported":true,"adfree":false,"skiponce":true} from a
        // space-separated list like "adfree skiponce".
        StringBuilder json = new StringBuilder("{\"billingSupported\":").append(settings.getBoolean("billingSupported", true));
        for (String product : productList.split(" ")) {
            json.append(",\"");
            boolean purchased = alreadyPurchased(product);
            json.append(product).append("\":").append(purchased);
        }
        activity.callback("checkPurchaseCallback", json.append("}").toString());
    }

    @Override
    public void consumePurchaseForTesting(String product) {
        Log.e(LOG_TAG, "AmazonBilling doesn't consumePurchaseForTesting; use the AAA test app");
    }

    @JavascriptInterface
    public void forceRestoreTransactions() {
        // Passing true asks for all purchase records rather than only the changes since the last
        // request; the answer arrives in onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true);
    }

    public long getLastPurchaseChange() {
        return purchases.getLong("lastPurchaseChange", 0);
    }

    @JavascriptInterface
    public void getPrice(String product) {
        Product currentProduct = null;
        if (itemData != null) {
            currentProduct = itemData.get(skuPrefix + product);
        }
        if (currentProduct == null) {
            // The price goes to JavaScript as a single-quoted string literal.
            activity.callback("priceCallback", "'guess'");
        } else {
            activity.callback("priceCallback", "'" + currentProduct.getPrice() + "'");
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    @Override
    public void maybeCheckBillingSupported() {
        // nothing to do for Amazon
    }

    @Override
    public void maybeRestoreTransactions() {
        // The restore runs every time, so each checkPurchase and purchase sends a full
        // purchase-updates request.
        forceRestoreTransactions();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onLicenseCommandResponse(LicenseResponse response) {
        Log.v(LOG_TAG, "onLicenseCommandResponse " + response);
        Log.v(LOG_TAG, "getAppstoreSDKMode " + LicensingService.getAppstoreSDKMode());
    }

    // PurchasingListener implementation

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        // Each response replaces the whole product map.
        itemData = response.getProductData();
        Log.v(LOG_TAG, "onItemDataResponse " + itemData);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Log.v(LOG_TAG, "onPurchaseResponse");
        Log.v(LOG_TAG, "onPurchaseResponse " + response);
        Receipt receipt = response.getReceipt();
        // A response with no receipt changes nothing and sends no callback.
        if (receipt == null) {
            return;
        }
        String product = skuToProduct(receipt.getSku());
        PurchaseResponse.RequestStatus status = response.getRequestStatus();
        // ALREADY_PURCHASED also counts as owned, so a repeated purchase restores the flag; any
        // other status writes false for that product.
        boolean active = status == PurchaseResponse.RequestStatus.SUCCESSFUL
                || status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        SharedPreferences.Editor purchaseEditor = purchases.edit();
        Log.v(LOG_TAG, key(product) + ": " + active);
        purchaseEditor.putBoolean(key(product), active);
        // The timestamp is copied to the activity and saved in the same commit as the flag.
        long lastPurchaseChange = System.currentTimeMillis();
        activity.lastPurchaseChange = lastPurchaseChange;
        purchaseEditor.putLong("lastPurchaseChange", lastPurchaseChange);
        purchaseEditor.commit();
        activity.manageAdPurchase();
        if (active) {
            // skiponce is consumable: JavaScript is told directly and the receipt is reported as
            // fulfilled, while other products take effect through the page reload.
            if ("skiponce".equals(product)) {
                activity.callback("purchaseCallback");
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            } else {
                // reload so that this new purchase takes effect now
                activity.appView.reload();
            }
        } else {
            // Losing adfree only affects ads, which manageAdPurchase already handled; losing any
            // other product reloads a secondary activity or restarts the game in the main one.
            if (!"adfree".equals(product)) {
                if (activity.isSecondaryActivity()) {
                    activity.appView.reload();
                } else {
                    activity.callback("restartGame");
                }
            }
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.v(LOG_TAG, "onPurchaseUpdatesResponse");
        Log.v(LOG_TAG, "onPurchaseUpdatesResponse " + response);
        // A failed request reports 'error' to JavaScript and leaves the cache and the
        // alreadyRestored flag unchanged.
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.FAILED) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.callback("restoreCallback", "'error'");
                }
            });
            return;
        }
        Set<String> productsPurchased = new HashSet<String>();
        SharedPreferences.Editor purchaseEditor = purchases.edit();
        boolean grantedSomething = false;
        // Each receipt that is not cancelled marks its product owned, but it counts as a grant
        // only if the cached flag was not already true; a receipt for adfree when purchase_adfree
        // is already true grants nothing.
        for (Receipt receipt: response.getReceipts()) {
            String key = key(skuToProduct(receipt.getSku()));
            Log.v(LOG_TAG, key + ", cancelled: " + receipt.isCanceled());
            if (!receipt.isCanceled()) {
                productsPurchased.add(key);
                if (!purchases.contains(key) || !purchases.getBoolean(key, false)) {
                    purchaseEditor.putBoolean(key, true);
                    grantedSomething = true;
                }
            }
        }
        if (grantedSomething) {
            long lastPurchaseChange = System.currentTimeMillis();
            activity.lastPurchaseChange = lastPurchaseChange;
            purchaseEditor.putLong("lastPurchaseChange", lastPurchaseChange);
        }
        boolean revokedSomething = false;
        // The second pass revokes every cached true purchase_ key that has no live receipt in this
        // response. skiponce is never revoked, and revoking adfree does not count toward a
        // restart.
        for (String key : purchases.getAll().keySet()) {
            if (!key.startsWith("purchase_") || "purchase_skiponce".equals(key)) continue;
            if (!purchases.getBoolean(key, false)) continue;
            if (!productsPurchased.contains(key)) {
                Log.v(LOG_TAG, "Revoking: " + key);
                purchaseEditor.putBoolean(key, false);
                if (!"purchase_adfree".equals(key)) revokedSomething = true;
            }
        }
        purchaseEditor.commit();
        activity.manageAdPurchase();
        // A revocation restarts the game even if something was also granted; a grant alone only
        // reloads the page.
        if (revokedSomething) {
            activity.callback("restartGame");
        } else {
            if (grantedSomething) {
                // reload so that this new purchase takes effect now
                activity.appView.reload();
            }
        }
        // Two seconds after every successful update, activity.maybeNag runs on the WebView's
        // handler.
        activity.appView.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.maybeNag();
            }
        }, 2000);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putBoolean("alreadyRestored", true);
        settingsEditor.commit();
        // restoreCallback fires only when nothing changed, because a restart or reload has already
        // replaced the page otherwise.
        if (!revokedSomething && !grantedSomething) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.callback("restoreCallback");
                }
            });

        }
    }

    public void onStart() {
        Log.v(LOG_TAG, "AmazonBilling onStart");

        SharedPreferences.Editor editor = settings.edit();
        // Billing is always recorded as supported here, and marking the check as done is what lets
        // later checkPurchase calls answer at once.
        editor.putBoolean("alreadyCheckedBillingSupported", true);
        editor.putBoolean("billingSupported", true);
        editor.commit();

        Set<String> skus = new HashSet<String>();
        // Requests product data for every known product; the answer fills itemData for getPrice.
        for (String product : activity.knownProducts()) {
            skus.add(skuPrefix + product);
        }
        PurchasingService.getProductData(skus);
        // Replays a checkPurchase that arrived before this point, then clears the parked list so
        // it runs only once.
        if (activity.actualProductList != null) {
            checkPurchase(activity.actualProductList);
        }
        activity.actualProductList = null;
    }

    public void onStop() {
        Log.v(LOG_TAG, "Billing onStop");
    }

    @JavascriptInterface
    public void requestReceipts() {
    }
    @Override
    public void onUserDataResponse(UserDataResponse response) {
    }
    @JavascriptInterface
    public String purchase(String product) {
        try {
            // if it's already purchased, just reload so we'll fetch the purchase state again
            if (!purchases.contains(key(product)) || !purchases.getBoolean(key(product), false)) {
                maybeRestoreTransactions();
                PurchasingService.purchase(skuPrefix + product);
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
        // The flag is committed on the JavaScript bridge thread, and the ad update is posted to
        // the UI thread.
        settings.edit().putBoolean("adfreeOverride", iapDisabled).commit();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.manageAdPurchase();
            }
        });
    }
}
