// Stand-in for the host mod's ki sense: the current sense mode, set and read
package com.dragonminez.client.systems.kisense;

public class KiSenseState {
    public enum Mode {
        NONE, COMBAT
    }

    private static Mode mode = Mode.NONE;

    public static void set(Mode next) {
        mode = next;
    }

    public static Mode get() {
        return mode;
    }

    public static void reset() {
        mode = Mode.NONE;
    }
}
