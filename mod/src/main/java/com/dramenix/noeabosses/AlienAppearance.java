/*
 * Defines the horn, antenna and crest ids for alien characters, with display-name arrays that line
 * up with them by index and where index 0 means none. index and selections walk the combinations
 * in the same horns, antenna, crest order, so selections().get(index(h, a, c)) equals selection(h,
 * a, c).
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Horn, antenna and crest options for alien characters. */
public final class AlienAppearance {
    public static final String[] HORNS = {
        "", "horns1", "horns2", "horns3", "horns4", "horns5"
    };
    public static final String[] ANTENNAE = {"", "antennas1", "antennas2"};
    public static final String[] CRESTS = {
        "", "ears1", "ears2", "majin1", "majin2", "majin3"
    };
    /** Display names for the horn options. */
    public static final String[] HORN_NAMES = {
        "None", "Swept", "Crown", "Spikes", "Royal", "Great horns"
    };
    /** Display names for the antenna options. */
    public static final String[] ANTENNA_NAMES = {"None", "Twin feelers", "Long feelers"};
    /** Display names for the ear and crest options. */
    public static final String[] CREST_NAMES = {
        "None", "Pointed ears", "Wide ears", "Crest", "Tentacle", "Flowing crest"
    };

    public static int index(int horns, int antenna, int crest) {
        // Mixed-radix index over 6 x 3 x 6 = 108 combinations, with floorMod wrapping out-of-range
        // values: (2, 1, 4) gives 2*18 + 1*6 + 4 = 46, and horns -1 wraps to 5.
        return Math.floorMod(horns, HORNS.length) * ANTENNAE.length * CRESTS.length
            + Math.floorMod(antenna, ANTENNAE.length) * CRESTS.length
            + Math.floorMod(crest, CRESTS.length);
    }
    public static String selection(int horns, int antenna, int crest) {
        // Empty "none" ids are dropped before joining, so (1, 0, 3) gives "horns1+majin1" and (0,
        // 0, 0) gives the empty string.
        return Arrays.stream(new String[] {
            HORNS[Math.floorMod(horns, HORNS.length)],
            ANTENNAE[Math.floorMod(antenna, ANTENNAE.length)],
            CRESTS[Math.floorMod(crest, CRESTS.length)]
        }).filter(s -> !s.isEmpty()).collect(java.util.stream.Collectors.joining("+"));
    }
    public static List<String> selections() {
        List<String> out = new ArrayList<>();
        for (int h = 0; h < HORNS.length; h++) for (int a = 0; a < ANTENNAE.length; a++)
            for (int c = 0; c < CRESTS.length; c++) out.add(selection(h, a, c));
        // Returns an unmodifiable list of 108 entries.
        return List.copyOf(out);
    }
    /** Whether the bone is one of the growths that take the skin tint. */
    public static boolean tintsAnatomy(String bone) {
        // These are prefix tests, so "horn" also covers the horns ids; a null bone throws.
        return bone.startsWith("horn") || bone.startsWith("antennas")
            || bone.startsWith("ears") || bone.startsWith("majin");
    }
    private AlienAppearance() {}
}
