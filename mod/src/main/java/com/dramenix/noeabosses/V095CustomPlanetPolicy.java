/*
 * Gives Deep Space bodies 64-bit IDs derived from their names and keeps custom planets from
 * clashing with the built-in ones. stableId hashes a name and mixes the result, so the same name
 * yields the same ID on every run. The canonical set is built once from two fixed IDs plus the
 * hashes of the listed body names. Custom IDs are hashed under their own prefix and checked
 * against that set, and insideProtectedRegion reports whether an X/Z position lies inside the
 * reserved circle.
 */
package com.dramenix.noeabosses;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** Identity and placement guards for v0.95 custom Deep Space planets. */
public final class V095CustomPlanetPolicy {
    private static final long HOME_EARTH_ID = 4990360384047042373L;
    private static final long HOME_MOON_ID = 5570758461820454209L;
    private static final double CENTER_X = -175.0;
    private static final double CENTER_Z = 700.0;
    private static final double PROCEDURAL_CLEARANCE = 3450.0;
    private static final Set<Long> CANONICAL_IDS = canonicalIds();

    public static long stableCustomId(String id) {
        return stableId("noea-custom-planet:" + id);
    }

    /**
     * Uses an FNV-1a-style loop over the UTF-8 bytes, with the 64-bit FNV prime but its own
     * starting value. Masking with 0xFF stops negative bytes from sign-extending into the hash.
     */
    public static long stableId(String name) {
        long hash = 0x4341_4E4F_4E4E_4F45L;
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xFFL;
            hash *= 0x100000001B3L;
        }
        return mix64(hash);
    }

    public static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    public static boolean insideProtectedRegion(double x, double z) {
        double dx = x - CENTER_X;
        double dz = z - CENTER_Z;
        // Compares squared distances to avoid a square root; the test is strict, so the point
        // (3275, 700), exactly 3450 from the center, counts as outside.
        return dx * dx + dz * dz < PROCEDURAL_CLEARANCE * PROCEDURAL_CLEARANCE;
    }

    public static boolean collidesWithCanonicalId(long id) { return CANONICAL_IDS.contains(id); }

    private static Set<Long> canonicalIds() {
        HashSet<Long> ids = new HashSet<>();
        ids.add(HOME_EARTH_ID);
        ids.add(HOME_MOON_ID);
        for (String name : new String[] {
                "Sun", "Mercury (Metaliana)", "Venus (Vutis)", "Mars (Mether)",
                "Phobos", "Deimos", "Jupiter (Jovius)", "Jovius I", "Jovius II",
                "Jovius III", "Jovius IV", "Jovius V", "Jovius VI", "Jovius VII",
                "Saturn (Sronia)", "Aran Ryutan", "Alternaimas", "Anceladus",
                "Uranus (Ulandos)", "Harut", "Neptune (Nodonerrth)",
                "Tira Triton", "Planet Namek"
        }) {
            ids.add(stableId(name));
        }
        return Set.copyOf(ids);
    }

    private V095CustomPlanetPolicy() {
    }
}
