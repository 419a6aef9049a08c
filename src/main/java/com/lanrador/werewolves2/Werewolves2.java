/*
 * Extends ChoiceScriptActivity, overriding only shouldShowTitle, which always returns true.
 */
package com.lanrador.werewolves2;

import com.lanrador.choicescript.ChoiceScriptActivity;

public class Werewolves2 extends ChoiceScriptActivity {
    @Override
    public boolean shouldShowTitle() {
        return true;
    }
}
