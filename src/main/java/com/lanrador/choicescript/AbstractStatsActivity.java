/*
 * Opens the game page straight on its stats scene by adding forcedScene=stats to the page's query
 * string, and reports itself as a secondary screen.
 */
package com.lanrador.choicescript;

/**
 * A secondary screen: the game page opens on its stats scene.
 */
public abstract class AbstractStatsActivity extends ChoiceScriptActivity {
    @Override
    public boolean isSecondaryActivity() {
        return true;
    }

    @Override
    public QueryString getQueryString() {
        QueryString ret = new QueryString();
        ret.queryString = "?forcedScene=stats";
        return ret;
    }
}
