/*
 * Unlocks the hidden races in the race list once a directional key sequence is entered, and
 * filters that list by the unlock state.
 */
package com.dramenix.noeabosses;

import java.util.List;

/** Tracks the last eight direction presses, two bits each, and unlocks once they
 *  match the code sequence. */
public final class AlienCreatorCode {
    public static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;
    private static final int CODE = 0b01_01_10_11_10_11;
    /**
     * history packs two bits per press with the newest in the low bits; count stops at 8, so the
     * match check only starts after eight presses.
     */
    private int history, count;
    private boolean unlocked;

    public boolean press(int direction) {
        // Once unlocked, further presses are ignored until reset.
        if (unlocked) return false;
        // An out-of-range direction wipes partial progress instead of being recorded.
        if (direction < UP || direction > RIGHT) { clearInput(); return false; }
        // Masking to 16 bits drops the oldest press, which leaves a sliding window over the last
        // eight.
        history = (history << 2 | direction) & 0xFFFF;
        count = Math.min(8, count + 1);
        if (count == 8 && history == CODE) {
            unlocked = true;
            return true;
        }
        return false;
    }
    public boolean unlocked() { return unlocked; }
    public void clearInput() { history = 0; count = 0; }
    public void reset() { clearInput(); unlocked = false; }

    /** Loaded order is retained. Alien stays visible once unlocked or when it is
     *  the character's existing race. */
    public static List<String> visibleRaces(List<String> loaded, boolean unlocked, boolean existingAlien) {
        return visibleRaces(loaded, unlocked, existingAlien ? "alien" : "");
    }

    /** Alien and Demon stay hidden until unlocked, except the existing race. */
    public static List<String> visibleRaces(List<String> loaded, boolean unlocked, String existingRace) {
        // When unlocked this returns an unmodifiable copy; otherwise it returns the unmodifiable
        // filtered list from toList, and both keep the loaded order.
        return unlocked ? List.copyOf(loaded) : loaded.stream()
                .filter(race -> (!"alien".equalsIgnoreCase(race) && !"demon".equalsIgnoreCase(race))
                        || race.equalsIgnoreCase(existingRace))
                .toList();
    }
}
