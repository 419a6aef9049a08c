/*
 * Opens the game page straight on its achievements scene by adding forcedScene=achievements to the
 * page's query string, and reports itself as a secondary screen.
 */
package com.lanrador.choicescript;

/**
 * A secondary screen: the game page opens on its achievements scene.
 */
public abstract class AbstractAchievementsActivity extends ChoiceScriptActivity {
    @Override
    public boolean isSecondaryActivity() {
        return true;
    }

    @Override
    public QueryString getQueryString() {
        QueryString ret = new QueryString();
        ret.queryString = "?forcedScene=achievements";
        return ret;
    }
}
