/*
 * Picks the colours and timing of a body's destruction effect. Star, ringed, gas giant and moon
 * kinds map directly; other bodies take a style from the terrain theme computed for their id and
 * palette.
 */
package com.dramenix.noeabosses;

/** Deterministic palette and timing for celestial destruction effects. */
public enum CelestialDestructionStyle {
    MOON(0xC9CCD3, 0x827970), ROCKY(0xFCA45E, 0x9C4B30), LIVING(0x7BE7E0, 0xE6F9ED),
    ICE(0x8FDFFF, 0xF2FCFF), VOLCANIC(0xFF521C, 0xFFBF43), ASTRAL(0xBB8AFF, 0x51E6EB),
    GAS(0xFFC48B, 0xA85DDB), RINGED(0xFFE0A0, 0xCEAF79), STAR(0xFFF5DB, 0xFF823D);
    public final int core, dust; CelestialDestructionStyle(int core,int dust){this.core=core;this.dust=dust;}

    // Body kinds: 1 moon, 2 gas giant, 3 ringed, 4 star; anything else is a terrestrial planet.
    public static CelestialDestructionStyle of(long id, int kind, int palette) {
        if (kind==4) return STAR;
        if (kind==3) return RINGED;
        if (kind==2) return GAS;
        if (kind==1) return MOON;
        return switch(PlanetTerrainShape.theme(id,false,palette)) {
            case VERDANT -> LIVING; case GLACIAL -> ICE; case VOLCANIC -> VOLCANIC; case ASTRAL -> ASTRAL;
            default -> ROCKY;
        };
    }
    public static int collapseTicks(int kind) { return kind==4?200:kind==2?120:kind==1?48:80; }
    /**
     * A star collapses over 200 ticks and lingers 800 more; a terrestrial body collapses over 80
     * ticks and lingers 480 more.
     */
    public static int lifetime(int kind) { return collapseTicks(kind)+(kind==4?800:480); }
    public static double projection(double distance, double far) {
        // Distances up to 58% of far pass unchanged, and farther ones approach 95% of far; with
        // far 1000, distance 2380 maps to 580 + 370·(1 − e⁻¹) ≈ 814.
        double cut=far*.58; return distance<=cut?distance:cut+far*.37*(1-Math.exp(-(distance-cut)/1800D));
    }
}
