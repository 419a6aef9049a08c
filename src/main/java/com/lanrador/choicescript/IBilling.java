/*
 * Lists the billing operations that the activity and the page call. Billing and FakeBilling
 * implement it, so the build's store can be swapped; most answers reach the page as callbacks.
 */
package com.lanrador.choicescript;

import android.content.Intent;

public interface IBilling {
    boolean alreadyPurchased(String product);

    boolean alreadyRestoredTransactions();

    void consumePurchaseForTesting(String product);

    void forceRestoreTransactions();

    long getLastPurchaseChange();

    boolean handleActivityResult(int requestCode, int resultCode, Intent intent);

    void maybeCheckBillingSupported();

    void maybeRestoreTransactions();

    void onDestroy();

    void onStart();

    void onStop();

    String purchase(String product);

    void updateAdfree(boolean iapDisabled);
}
