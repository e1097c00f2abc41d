/*
 * Builds a species from a raw seed by mixing it once with V095CustomPlanetPolicy.mix64 and reading
 * separate bit ranges of the result for each trait.
 */
package com.dramenix.noeabosses;

/** Deterministic alien anatomy, palette and name derived from a seed. */
public record AlienSpecies(
        long seed,
        int horns,
        int antennae,
        int crest,
        int skin,
        int markings,
        int bone,
        int eyes,
        String name
) {
    private static final int[][] COLOURS = {
            {0x55AFA2, 0x234959, 0xD8E9B3}, {0xBC798A, 0x593A68, 0xE7CEAD},
            {0x858BCD, 0x383965, 0xBADFE2}, {0xCDA573, 0x694650, 0xF6DCAF},
            {0x7194B9, 0x283F63, 0xD7E8F2}, {0x9BB76A, 0x4B6351, 0xE4DE9E},
            {0xBC7258, 0x603F49, 0xEDD5B3}, {0xA78ABB, 0x4A3D62, 0xD7C7EB}
    };

    public static AlienSpecies of(long raw) {
        long h = V095CustomPlanetPolicy.mix64(raw);
        // floorMod keeps the index between 0 and 7 even when the mixed value is negative.
        int[] palette = COLOURS[Math.floorMod(h, COLOURS.length)];
        String[] p = {"Va", "Oru", "Khe", "Tal", "Neh", "Zho", "Iri", "Ulm"};
        String[] s = {"rani", "thian", "vori", "kesh", "lith", "sari", "mari", "dren"};
        // Anatomy takes bits from 8, 16 and 24 (horns 0 to 5, antennae 0 to 2, crest 0 to 5). The
        // name joins one of eight prefixes and one of eight suffixes from bits 32 and 40, so
        // prefix 0 with suffix 0 gives "Varani".
        return new AlienSpecies(raw, Math.floorMod(h >>> 8, 6), Math.floorMod(h >>> 16, 3),
                Math.floorMod(h >>> 24, 6), palette[0], palette[1], palette[2], 0xFFE291,
                p[Math.floorMod(h >>> 32, p.length)] + s[Math.floorMod(h >>> 40, s.length)]);
    }
    public String anatomy() { return AlienAppearance.selection(horns, antennae, crest); }
}
