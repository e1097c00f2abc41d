/*
 * Shifts celestial body positions horizontally by a fixed offset per name. position first looks
 * the name up in PARENTS, so a listed moon uses its primary's entry in SHIFTS. Names found in
 * neither map come back unchanged. parent reads the same moon table, and orbitBand tests two
 * distances against fixed bounds.
 */
package com.dramenix.noeabosses;

import java.util.Map;

/** Horizontal offsets applied to celestial body positions. */
public final class SystemPlacement {
    private record Shift(double x, double z) { }

    private static final Map<String, Shift> SHIFTS = Map.ofEntries(
            Map.entry("The Sun", new Shift(-2875, -150)),
            Map.entry("Mercury (Metaliana)", new Shift(-1300, -1305)),
            Map.entry("Venus (Vutis)", new Shift(250, -1600)),
            Map.entry("Mars (Mether)", new Shift(-650, -350)),
            Map.entry("Jupiter (Jovius)", new Shift(-1050, 950)),
            Map.entry("Saturn (Sronia)", new Shift(-150, -300)),
            Map.entry("Uranus (Ulandos)", new Shift(3300, 330)),
            Map.entry("Neptune (Nodonerrth)", new Shift(3100, 1150)),
            Map.entry("Planet Namek", new Shift(-300, 150)));

    private static final Map<String, String> PARENTS = Map.ofEntries(
            Map.entry("Phobos", "Mars (Mether)"), Map.entry("Deimos", "Mars (Mether)"),
            Map.entry("Jovius I", "Jupiter (Jovius)"), Map.entry("Jovius II", "Jupiter (Jovius)"),
            Map.entry("Jovius III", "Jupiter (Jovius)"), Map.entry("Jovius IV", "Jupiter (Jovius)"),
            Map.entry("Jovius V", "Jupiter (Jovius)"), Map.entry("Jovius VI", "Jupiter (Jovius)"),
            Map.entry("Jovius VII", "Jupiter (Jovius)"), Map.entry("Aran Ryutan", "Saturn (Sronia)"),
            Map.entry("Alternaimas", "Saturn (Sronia)"), Map.entry("Anceladus", "Saturn (Sronia)"),
            Map.entry("Harut", "Uranus (Ulandos)"), Map.entry("Tira Triton", "Neptune (Nodonerrth)"));

    /** A moon shares its primary's offset and therefore keeps its orbit around it. */
    public static double[] position(String name, double x, double y, double z) {
        // Example: Phobos resolves to Mars (Mether), so (100, 64, 200) becomes (-550, 64, -150).
        // The y value is never shifted.
        Shift offset = SHIFTS.get(PARENTS.getOrDefault(name, name));
        if (offset == null) return new double[]{x, y, z};
        return new double[]{x + offset.x, y, z + offset.z};
    }

    /**
     * Returns an empty string, not null, for any name without a listed primary, including the
     * planets themselves.
     */
    public static String parent(String name) { return PARENTS.getOrDefault(name, ""); }

    public static boolean orbitBand(double nearest, double second) {
        // True only when the nearest distance lies in 800..3600 inclusive and the second is at
        // least 240 farther. For example, 1000 and 1240 pass, while 1000 and 1239 fail.
        return nearest >= 800D && nearest <= 3600D && second - nearest >= 240D;
    }

    private SystemPlacement() {
    }
}
