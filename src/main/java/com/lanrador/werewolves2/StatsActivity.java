/*
 * Concrete subclass of AbstractStatsActivity in this package; it adds no members.
 */
package com.lanrador.werewolves2;

import com.lanrador.choicescript.AbstractStatsActivity;

public class StatsActivity extends AbstractStatsActivity {

}
