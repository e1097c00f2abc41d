/*
 * Screens implementing this can be told to start the Hakai prank; HakaiDeathPrankClientState.arm
 * calls it on the open screen.
 */
package com.dramenix.noeabosses.client;

public interface HakaiDeathScreenBridge {
    void noeabosses$activateHakaiPrank();
}
