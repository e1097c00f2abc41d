/*
 * Lists the three Destroyer trials in the order they are taken, each with its own flag bit, a
 * training requirement and display text. A player's progress is an int mask of completed bits.
 */
package com.dramenix.noeabosses;

public enum DestroyerTrial {
    CONTROL(1, 25, "Conquer / Liberate",
            "Land on a procedural planet and decide whether to liberate or conquer it."),
    JUDGMENT(2, 60, "Destroy That Planet",
            "Return to Deep Space and erase the same planet you judged."),
    RESTRAINT(4, 100, "Audience with Zeno",
            "Meet either Zeno at the Tournament of Power for the final appointment.");

    /**
     * 1 | 2 | 4 = 7; the status packet masks trial data with this value.
     */
    public static final int ALL_MASK = CONTROL.bit | JUDGMENT.bit | RESTRAINT.bit;
    private final int bit;
    private final int requiredTraining;
    private final String displayName;
    private final String description;

    DestroyerTrial(int bit, int requiredTraining, String displayName, String description) {
        this.bit = bit;
        this.requiredTraining = requiredTraining;
        this.displayName = displayName;
        this.description = description;
    }

    public int bit() { return bit; }
    public int requiredTraining() { return requiredTraining; }
    public String displayName() { return displayName; }
    public String description() { return description; }
    public boolean completed(int mask) { return (mask & bit) == bit; }

    /**
     * Returns the first incomplete trial in declaration order, or null when all are done: mask 1
     * gives JUDGMENT, mask 2 gives CONTROL and mask 7 gives null.
     */
    public static DestroyerTrial next(int mask) {
        for (DestroyerTrial trial : values()) if (!trial.completed(mask)) return trial;
        return null;
    }
}
