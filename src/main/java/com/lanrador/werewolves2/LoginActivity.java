/*
 * Concrete subclass of AbstractLoginActivity in this package; it adds no members.
 */
package com.lanrador.werewolves2;

import com.lanrador.choicescript.AbstractLoginActivity;

public class LoginActivity extends AbstractLoginActivity {
}
