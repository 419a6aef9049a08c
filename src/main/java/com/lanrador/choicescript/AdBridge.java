/*
 * Gives the activity one destroy call that releases whatever ad resources an implementation holds.
 */
package com.lanrador.choicescript;

public interface AdBridge {
    void destroy();
}
