// Stand-in for the host mod's alignment bands: good, neutral and evil over the 0 to 100 alignment value
package com.dragonminez.common.alignment;

public enum AlignmentBand {
    EVIL, NEUTRAL, GOOD;

    public static AlignmentBand fromValue(int alignment) {
        if (alignment >= 75) return GOOD;
        if (alignment <= 25) return EVIL;
        return NEUTRAL;
    }
}
