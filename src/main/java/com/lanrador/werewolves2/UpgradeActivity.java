/*
 * Concrete subclass of AbstractUpgradeActivity in this package; it adds no members.
 */
package com.lanrador.werewolves2;

import com.lanrador.choicescript.AbstractUpgradeActivity;

public class UpgradeActivity extends AbstractUpgradeActivity {
}
