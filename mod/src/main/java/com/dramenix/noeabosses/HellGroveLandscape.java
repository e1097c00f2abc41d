/*
 * Models a river ring around each pale grove centre, using the same 1024-block cell centres as
 * HellLandscape.pale. channel reports, for a column, whether it lies in the river, on its shore,
 * or on a blended bank, along with the water level and floor height. height merges that floor into
 * the base landscape height. affected and nearRiver scan a chunk's columns so callers can tell
 * whether grove work is needed there.
 */
package com.dramenix.noeabosses;

/** River channels ringing the pale groves. */
public final class HellGroveLandscape {
    public record Channel(double distance, int surface, int floor, boolean river, boolean shore) { }
    public static Channel channel(int x, int z) {
        if (!V1Config.value(V1Config.HELL_PALE_GROVES) || !V1Config.value(V1Config.HELL_GROVE_RIVERS)) return null;
        int px = 0, pz = 0;
        double nearest = Double.MAX_VALUE;
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            int cx = Math.floorDiv(x, 1024) + a, cz = Math.floorDiv(z, 1024) + b;
            long s = HellTerrain.scenerySeed(cx, cz);
            // Centres land 620..759 blocks into the cell on x and 120..359 on z, the same formula
            // HellLandscape.pale uses, so the ring circles the pale area.
            int gx = cx * 1024 + 620 + Math.floorMod(s, 140), gz = cz * 1024 + 120 + Math.floorMod(s >>> 12, 240);
            double d = Math.hypot(x - gx, z - gz);
            if (d < nearest) { nearest = d; px = gx; pz = gz; }
        }
        // The ring radius wobbles by up to 10 around 176 with three- and five-lobe sine terms;
        // distance is how far the column sits from that circle on either side.
        double angle = Math.atan2(z - pz, x - px), radius = 176 + 6 * Math.sin(angle * 3) + 4 * Math.sin(angle * 5 + 0.8), distance = Math.abs(nearest - radius);
        double half = V1Config.value(V1Config.HELL_RIVER_WIDTH) / 2.0;
        if (distance >= half + 24) return null;
        // Water level comes from noise at the grove centre, not at the column, so the whole ring
        // shares one flat surface.
        int surface = (int) Math.round(-297 + HellLandscape.noise(px, pz, 90) * 6);
        boolean river = distance < half;
        boolean shore = distance < half + 3.0;
        int floor;
        // Depth grows by one block per block inward from the edge, capped by HELL_RIVER_DEPTH. For
        // example, half 4 and distance 1.5 give 1 + 2 = 3 blocks below the surface.
        if (river) floor = surface - Math.min(V1Config.value(V1Config.HELL_RIVER_DEPTH), 1 + (int) Math.floor(half - distance));
        else {
            // smooth clamps to 0 up to half + 3, so shore columns get floor surface + 1. It
            // reaches 1 at half + 24, where the channel ends and the plain height takes over.
            double blend = HellLandscape.smooth((distance - half - 3.0) / 21.0);
            floor = (int) Math.round((surface + 1) * (1.0 - blend) + HellLandscape.height(x, z) * blend);
        }
        return new Channel(distance, surface, floor, river, shore);
    }
    public static int height(int x, int z) { var c = channel(x, z); return c == null ? HellLandscape.height(x, z) : c.floor(); }
    public static boolean affected(int cx, int cz) {
        if (!V1Config.value(V1Config.HELL_PALE_GROVES)) return false;
        // Samples every third column, 6 by 6 points per chunk.
        for (int x = cx * 16; x < cx * 16 + 16; x += 3) for (int z = cz * 16; z < cz * 16 + 16; z += 3) if (HellLandscape.pale(x, z) > 0.5 || channel(x, z) != null) return true;
        return false;
    }
    public static boolean nearRiver(int cx, int cz) {
        for (int x = cx * 16; x < cx * 16 + 16; x++) for (int z = cz * 16; z < cz * 16 + 16; z++) { var c = channel(x, z); if (c != null && c.distance() < V1Config.value(V1Config.HELL_RIVER_WIDTH) / 2.0 + 5) return true; }
        return false;
    }
    private HellGroveLandscape() { }
}
