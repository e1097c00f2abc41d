// Stand-in for the host mod's solar flare blindness: whether the local player is blinded
package com.dragonminez.client.systems.taiyoken;

public class TaiyokenBlindState {
    private static long blindUntil;

    public static boolean isActive() {
        return System.currentTimeMillis() < blindUntil;
    }
}
