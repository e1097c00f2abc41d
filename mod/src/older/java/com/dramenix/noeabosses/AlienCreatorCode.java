package com.dramenix.noeabosses;

import java.util.List;

/** Tracks an eight-arrow input code that unlocks the hidden alien race. */
public final class AlienCreatorCode {
    public static final int UP = 0;
    public static final int DOWN = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    private static final int CODE = 0b10110111011;
    private int history;
    private int count;
    private boolean unlocked;

    /** Returns true only when this exact input unlocks the hidden race. */
    public boolean press(int direction) {
        if (unlocked) return false;
        if (direction < UP || direction > RIGHT) {
            clearInput();
            return false;
        }
        history = ((history << 2) | direction) & 0xFFFF;
        count = Math.min(8, count + 1);
        if (count == 8 && history == CODE) {
            unlocked = true;
            return true;
        }
        return false;
    }

    public boolean unlocked() { return unlocked; }
    public void clearInput() { history = 0; count = 0; }
    /** Clears the input and locks the race again. */
    public void reset() { clearInput(); unlocked = false; }

    /** Hides the alien race unless it is unlocked or the character already is an alien. */
    public static List<String> visibleRaces(List<String> loaded, boolean unlocked, boolean existingAlien) {
        return unlocked || existingAlien ? List.copyOf(loaded) : loaded.stream()
            .filter(race -> !"alien".equalsIgnoreCase(race)).toList();
    }
}
