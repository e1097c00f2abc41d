// Stand-in for the host mod's ki sense: the current sense mode
package com.dragonminez.client.systems.kisense;

public class KiSenseState {
    public enum Mode {
        NONE, COMBAT
    }

    private static Mode mode = Mode.NONE;

    public static void set(Mode next) {
        mode = next;
    }

    public static void reset() {
        mode = Mode.NONE;
    }
}
