/*
 * Opens the game page straight on its upgrade scene by adding forcedScene=upgrade to the page's
 * query string, and reports itself as a secondary screen.
 */
package com.lanrador.choicescript;

/**
 * A secondary screen: the game page opens on its upgrade scene.
 */
public abstract class AbstractUpgradeActivity extends ChoiceScriptActivity {
    @Override
    public boolean isSecondaryActivity() {
        return true;
    }

    @Override
    public QueryString getQueryString() {
        QueryString ret = new QueryString();
        ret.queryString = "?forcedScene=upgrade";
        return ret;
    }
}
