/*
 * Keeps one interstitial ad loaded and shows it when JavaScript asks, unless the ad-free purchase
 * is owned. The constructor starts the first load. The listener methods load again after each
 * dismissal or failed display and retry failed loads with growing delays. runOnLoad is the only
 * state shared between the JavaScript call and the load callback: it records a request that found
 * no ready ad, so the next successful load shows one.
 */
package com.lanrador.choicescript;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.lanrador.werewolves2.R;

/**
 * Bridge class that sits between JavaScript and AppLovinSdk.
 * Game engine will call AppLovinAdBridge.displayFullScreenAdvertisement() and get a callback
 * when no ad is shown. If there's no ad available, AppLovinAdBridge will show it once it has
 * loaded. If ad was available, AppLovinAdBridge will show full screen ad and will automatically
 * load a new one once the current ad is dismissed, or there was something wrong with current ad
 * and we got a onAdDisplayFailed message.
 */

public class AppLovinAdBridge implements AdBridge, MaxAdListener {

    protected final String LOG_TAG = "AppLovinAdBridge";
    private final ChoiceScriptActivity choiceScriptActivity;
    /**
     * Counts consecutive load failures and goes back to 0 on a successful load.
     */
    private int retryAttempt;

    private final MaxInterstitialAd interstitialAd;
    /**
     * volatile because it is written by the JavaScript call and read in the SDK's load callback,
     * which may run on another thread.
     */
    private volatile boolean runOnLoad = false;

    public AppLovinAdBridge(ChoiceScriptActivity choiceScriptActivity) {
        this.choiceScriptActivity = choiceScriptActivity;
        String id = choiceScriptActivity.getString(R.string.applovin_interstitial);
        interstitialAd = new MaxInterstitialAd( id, choiceScriptActivity );
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void destroy() {
        interstitialAd.destroy();
    }

    @JavascriptInterface
    public void displayFullScreenAdvertisement() {
        // Showing is posted to the UI thread because this method is entered from the JavaScript
        // bridge thread.
        if (!choiceScriptActivity.purchasedAdFree() && interstitialAd.isReady()) {
            choiceScriptActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.v(LOG_TAG, "will display an interstitial ad");
                    interstitialAd.showAd();
                }
            });
        } else {
            Log.v(LOG_TAG, "not ready");
            // The callback fires at once even though an ad may appear later, and only users
            // without ad-free have a show armed for the next load.
            runOnLoad = !choiceScriptActivity.purchasedAdFree();
            choiceScriptActivity.callback("advertisementCallback");
        }
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        Log.v(LOG_TAG, "onAdClicked interstitial");
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        Log.v(LOG_TAG, "onAdDisplayFailed interstitial");

        interstitialAd.loadAd();
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        Log.v(LOG_TAG, "onAdDisplayed interstitial");
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        Log.v(LOG_TAG, "onAdHidden interstitial");

        interstitialAd.loadAd();
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        Log.v(LOG_TAG, "onAdLoadFailed interstitial");

        // Interstitial ad failed to load.
        // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds).

        retryAttempt++;
        // The delay doubles with each failure and is capped at 2^6 seconds: attempt 1 waits 2000
        // ms, attempt 3 waits 8000 ms, and attempt 6 or later waits 64000 ms.
        long delayMillis = (long) Math.pow(2, Math.min(6, retryAttempt)) * 1000;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        Log.v(LOG_TAG, "onAdLoaded interstitial");
        // Interstitial ad is ready to be shown. 'interstitialAd.isReady()' will now return 'true'

        retryAttempt = 0;

        if (runOnLoad) {
            // The flag is cleared before the call so one request shows at most one ad, and
            // displayFullScreenAdvertisement checks ad-free status again.
            runOnLoad = false;
            displayFullScreenAdvertisement();
        }
    }

}
