/*
 * Answers the page's billing calls with no store behind them. checkPurchase reports
 * billingSupported false and lists each product as bought when it matches an entry of the
 * activity's pre-purchased list. purchase and consumePurchaseForTesting only log, and the
 * lifecycle and restore calls do nothing.
 */
package com.lanrador.choicescript;

import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Arrays;

/**
 * The Amazon build's billing when every known product is pre-purchased: there is no store, and
 * exactly the pre-purchased products count as bought.
 */
class FakeBilling implements IBilling {
    private final ChoiceScriptActivity activity;

    FakeBilling(ChoiceScriptActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean alreadyPurchased(String product) {
        // Matching uses equals, so an id must match a list entry exactly, case included.
        return Arrays.asList(activity.prePurchasedProductList).contains(product);
    }

    @Override
    public boolean alreadyRestoredTransactions() {
        // Reports that no restore has ever run.
        return false;
    }

    @JavascriptInterface
    public void checkPurchase(String productList) {
        // For example, with the list {"adfree"}, the input "adfree chapter2" gives
        // {"billingSupported":false,"adfree":true,"chapter2":false}.
        StringBuilder json = new StringBuilder("{\"billingSupported\":false");
        for (String product : productList.split(" ")) {
            json.append(",\"").append(product).append("\":").append(alreadyPurchased(product));
        }
        activity.callback("checkPurchaseCallback", json.append("}").toString());
    }

    @Override
    public void consumePurchaseForTesting(String product) {
        Log.e(activity.LOG_TAG, "FakeBilling has no store to consume " + product + " from");
    }

    @JavascriptInterface
    public void forceRestoreTransactions() {
    }

    @Override
    public long getLastPurchaseChange() {
        // Always 0, meaning no purchase change was ever recorded.
        return 0;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    @Override
    public void maybeCheckBillingSupported() {
    }

    @Override
    public void maybeRestoreTransactions() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @JavascriptInterface
    public String purchase(String product) {
        Log.e(activity.LOG_TAG, "FakeBilling has no store to buy " + product + " from");
        return null;
    }

    @JavascriptInterface
    public void updateAdfree(boolean iapDisabled) {
    }
}
