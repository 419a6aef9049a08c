/*
 * Concrete subclass of AbstractCreditsActivity in this package; it adds no members.
 */
package com.lanrador.werewolves2;

import com.lanrador.choicescript.AbstractCreditsActivity;

public class CreditsActivity extends AbstractCreditsActivity {
}
