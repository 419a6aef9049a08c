/*
 * Turns the build's flavor name, upper-cased in the US locale, into a constant; for example
 * "amazon" becomes AMAZON.
 */
package com.lanrador.choicescript;

import com.lanrador.werewolves2.BuildConfig;

import java.util.Locale;

public enum Flavor {
    GPS, AMAZON, SCREENSHOTS;

    public static Flavor currentFlavor() {
        return valueOf(BuildConfig.FLAVOR.toUpperCase(Locale.US));
    }
}
