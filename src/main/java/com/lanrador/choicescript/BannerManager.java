/*
 * Controls a banner ad's visibility and lifecycle, and reports whether banners are enabled at all.
 */
package com.lanrador.choicescript;

public interface BannerManager {
    void destroy();

    void hideBanner();

    boolean isBannerEnabled();

    void pause();

    void resume();

    void showBanner();
}
