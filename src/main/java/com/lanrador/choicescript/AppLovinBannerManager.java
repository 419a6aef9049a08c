/*
 * Creates a banner ad view, adds it to the activity's mainLayout and starts loading it. hideBanner
 * destroys and detaches that view, and isBannerEnabled reports which of the two ran last.
 * hideBanner works on the view stored by the last showBanner, so the calls have to alternate,
 * starting with showBanner. The listener only logs load and display errors.
 */
package com.lanrador.choicescript;

import android.util.Log;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.lanrador.werewolves2.R;

public class AppLovinBannerManager implements BannerManager {

    final ChoiceScriptActivity activity;
    protected final String LOG_TAG = this.getClass().getSimpleName();
    private MaxAdView banner;
    boolean isBannerEnabled;

    AppLovinBannerManager(ChoiceScriptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void destroy() {
        // The null check lets destroy run whether the banner was never shown or already hidden.
        if (banner != null) {
            banner.destroy();
        }
    }

    @Override
    public void hideBanner() {
        banner.destroy();

        ViewGroup viewGroup = (ViewGroup) banner.getParent();
        viewGroup.removeView(banner);

        // Clearing the field lets a later destroy skip the view that has just been released.
        banner = null;
        isBannerEnabled = false;
    }

    @Override
    public boolean isBannerEnabled() {
        return isBannerEnabled;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void showBanner() {
        ViewGroup rootView = activity.findViewById(R.id.mainLayout);

        // Width fills the parent, and height is the banner_height dimension converted to pixels.
        int bannerHeight = activity.getResources().getDimensionPixelSize(R.dimen.banner_height);
        ViewGroup.LayoutParams adsLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                bannerHeight);

        banner = new MaxAdView(activity.getString(R.string.applovin_banner), activity);
        banner.setLayoutParams(adsLayoutParams);
        banner.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {

            }

            @Override
            public void onAdLoaded(final MaxAd ad) {

            }

            @Override
            public void onAdDisplayed(final MaxAd ad) {

            }

            @Override
            public void onAdHidden(final MaxAd ad) {

            }

            @Override
            public void onAdClicked(final MaxAd ad) {

            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                Log.e(LOG_TAG, "onAdLoadFailed: " + error);
            }

            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                Log.e(LOG_TAG, "onAdDisplayFailed: " + error);
            }
        });
        // The banner is added as the last child of mainLayout.
        rootView.addView(banner);

        banner.loadAd();
        // The flag is set as soon as loading starts, not when an ad actually arrives.
        isBannerEnabled = true;
    }
}
