/*
 * Opens the game page straight on its login scene by adding forcedScene=login to the page's query
 * string, and reports itself as a secondary screen.
 */
package com.lanrador.choicescript;

/**
 * A secondary screen: the game page opens on its login scene.
 */
public abstract class AbstractLoginActivity extends ChoiceScriptActivity {
    @Override
    public boolean isSecondaryActivity() {
        return true;
    }

    @Override
    public QueryString getQueryString() {
        QueryString ret = new QueryString();
        ret.queryString = "?forcedScene=login";
        return ret;
    }
}
