/*
 * Holds one static flag for whether the current click used button 1. begin sets it,
 * consumeRightClick reads it once and clears it, and end clears it.
 */
package com.dramenix.noeabosses.client;

public final class UtilityMenuClickContext {
    private static boolean rightClick;

    private UtilityMenuClickContext() {}

    public static void begin(int button) {
        rightClick = button == 1;
    }

    public static boolean consumeRightClick() {
        boolean value = rightClick;
        rightClick = false;
        return value;
    }

    public static void end() {
        rightClick = false;
    }
}
