/*
 * Rewrites a space-pod destination list so that it holds one Beerus entry, gated by the unlock
 * tag, and one deep-space entry that is always open. patch walks the source once and rewrites the
 * first Beerus entry through authorize. It then inserts any missing entry beside the time_chamber
 * entry, or at the end if there is none.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodUnlockExpression;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** Installs a tag-authorized Beerus destination and a deep-space route. */
public final class BeerusDestinationPolicy {
    /** DragonMineZ destination identifier. */
    public static final String DESTINATION_ID = "beerus";
    /** Beerus dimension identifier. */
    public static final String DIMENSION_ID = "dmzsuper:beerus_planet";
    /** Unlock tag. */
    public static final String UNLOCK_TAG = "noeabosses.beerus_planet_unlocked";
    /** Deep-space destination identifier. */
    public static final String DEEP_SPACE_DESTINATION_ID = "space";
    /** Deep-space dimension identifier. */
    public static final String DEEP_SPACE_DIMENSION_ID = "dmzsuper:space";
    /** Beerus planet X coordinate. */
    public static final double X = 30.875;
    /** Beerus planet Y coordinate. */
    public static final double Y = 69.0;
    /** Beerus planet Z coordinate. */
    public static final double Z = 29.7;
    /**
     * Parsed once, when the class loads, from a JSON object naming UNLOCK_TAG, so every authorized
     * Beerus entry shares it.
     */
    private static final SpacePodUnlockExpression UNLOCK = SpacePodUnlockExpression.fromJson(
            JsonParser.parseString("{\"tag\":\"" + UNLOCK_TAG + "\"}"));
    /** Deep-space destination is always unlocked. */
    private static final SpacePodUnlockExpression ALWAYS = SpacePodUnlockExpression.fromJson(
            JsonParser.parseString("\"ALWAYS\""));

    private BeerusDestinationPolicy() {
    }

    /** Replaces a Beerus placeholder while preserving unrelated destinations and placement. */
    public static List<SpacePodDestinationDefinition> patch(List<SpacePodDestinationDefinition> source) {
        ArrayList<SpacePodDestinationDefinition> patched = new ArrayList<>(source.size() + 2);
        boolean patchedBeerus = false;
        boolean sawDeepSpace = false;
        for (SpacePodDestinationDefinition destination : source) {
            // Other entries keep their order; an existing deep-space entry is noted here so it is
            // never added twice.
            if (!DESTINATION_ID.equals(destination.id())) {
                patched.add(destination);
                if (DEEP_SPACE_DESTINATION_ID.equals(destination.id())) sawDeepSpace = true;
                continue;
            }
            // Only the first Beerus entry is kept, rewritten in place; later ones are dropped.
            if (!patchedBeerus) {
                patched.add(authorize(destination));
                patchedBeerus = true;
            }
        }
        if (!patchedBeerus) {
            // A new Beerus entry goes just before time_chamber, shifting it one place along.
            int placeholder = indexOf(patched, "time_chamber");
            patched.add(placeholder < 0 ? patched.size() : placeholder, authorize(null));
        }
        if (!sawDeepSpace) {
            int placeholder = indexOf(patched, "time_chamber");
            // The index is looked up again after the Beerus insertion: [a, time_chamber] becomes
            // [a, beerus, time_chamber], so deep space goes at index 3, right after it.
            patched.add(placeholder < 0 ? patched.size() : placeholder + 1, deepSpace());
        }
        return List.copyOf(patched);
    }

    /**
     * Keeps the placeholder's name, translate flag, icon and locked visibility but forces the
     * Beerus dimension, coordinates and tag unlock; null gives defaults.
     */
    private static SpacePodDestinationDefinition authorize(SpacePodDestinationDefinition placeholder) {
        return new SpacePodDestinationDefinition(DESTINATION_ID,
                placeholder == null ? "gui.dragonminez.spacepod.beerus" : placeholder.name(),
                placeholder == null || placeholder.translate(), DIMENSION_ID,
                placeholder == null ? Integer.valueOf(5) : placeholder.iconIndex(),
                placeholder == null ? null : placeholder.iconTexture(), X, Y, Z,
                placeholder == null || placeholder.showWhenLocked(), UNLOCK);
    }

    private static SpacePodDestinationDefinition deepSpace() {
        return new SpacePodDestinationDefinition(DEEP_SPACE_DESTINATION_ID,
                "gui.dragonminez.spacepod.space", true, DEEP_SPACE_DIMENSION_ID, 5, null,
                0.5, 66.0, 0.5, true, ALWAYS);
    }

    private static int indexOf(List<SpacePodDestinationDefinition> destinations, String id) {
        // Returns the first match, or -1 if none is found.
        for (int i = 0; i < destinations.size(); i++) if (id.equals(destinations.get(i).id())) return i;
        return -1;
    }
}
