/*
 * Concrete subclass of AbstractAlarmNotification in this package; it adds no members.
 */
package com.lanrador.werewolves2;

import com.lanrador.choicescript.AbstractAlarmNotification;

public class AlarmNotification extends AbstractAlarmNotification {
}
