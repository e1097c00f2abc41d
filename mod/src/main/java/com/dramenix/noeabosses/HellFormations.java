/*
 * Decides per chunk whether a rock formation appears and which one, using the chunk's scenery seed
 * and the pale-grove weight. It then stamps that formation's parts from HellFormationData into the
 * chunk's sections, rotated by a quarter-turn count also drawn from the seed. The public build
 * uses the renamed set from type, while buildLegacy keeps the older names; both share the same
 * placement. place is also called by grove code with its own formation names. It only fills
 * positions inside this chunk, below y 0, whose existing state passes the m_60795_ check.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.block.HellFormationBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Places deterministic Hell formations into chunks. */
public final class HellFormations {
    public static void build(LevelChunk chunk) { build(chunk, false); }
    static void buildLegacy(LevelChunk chunk) { build(chunk, true); }

    private static void build(LevelChunk chunk, boolean legacy) {
        // x and z are 8 blocks past bx and bz, the same centre point legacyType computes as cx *
        // 16 + 8 for its pale test.
        int bx = chunk.m_7697_().m_45604_(), bz = chunk.m_7697_().m_45605_(), x = bx + 8, z = bz + 8;
        long seed = HellTerrain.scenerySeed(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        String name = legacy ? legacyType(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_) : type(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        if (name == null) return;
        // turn takes seed bits 20 and 21, giving 0 to 3 quarter turns; base starts one block above
        // the terrain at the centre column.
        int base = HellTerrain.height(x, z) + 1, turn = Math.floorMod(seed >>> 20, 4);
        // For legacy formations and steel_ribbon, base drops to one above the lowest column in the
        // 5 by 5 square around the centre, so the footprint does not hang over dips; e.g. centre
        // height -300 with a neighbour at -304 gives base -303.
        if (legacy || name.equals("steel_ribbon")) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) base = Math.min(base, HellTerrain.height(x + dx, z + dz) + 1);
        place(chunk, name, x, base, z, turn);
    }

    /**
     * Uses the same eligibility as legacyType; only the three thorn names are renamed, and
     * steel_ribbon passes through unchanged.
     */
    public static String type(int cx, int cz) {
        String old = legacyType(cx, cz);
        if (old == null) return null;
        return switch (old) {
            case "thorn_crown" -> "mace_round";
            case "thorn_knuckle" -> "mace_small";
            case "thorn_blades" -> "mace_oblong";
            default -> old;
        };
    }

    static String legacyType(int cx, int cz) {
        int x = cx * 16 + 8, z = cz * 16 + 8;
        long seed = HellTerrain.scenerySeed(cx, cz);
        // A chunk can hold a formation only when its centre is at most 0.55 pale and seed mod 3 is
        // 0, so roughly one chunk in three qualifies.
        if (HellLandscape.pale(x, z) > 0.55 || Math.floorMod(seed, 3) != 0) return null;
        // steel_ribbon needs its config flag and seed bits 11 and 12 both zero; otherwise seed
        // bits from 15 up, taken mod 3, pick the thorn variant.
        boolean steel = V1Config.value(V1Config.HELL_STEEL_RIBS) && Math.floorMod(seed >>> 11, 4) == 0;
        return steel ? "steel_ribbon" : switch (Math.floorMod(seed >>> 15, 3)) {
            case 0 -> "thorn_crown";
            case 1 -> "thorn_knuckle";
            default -> "thorn_blades";
        };
    }

    public static void place(LevelChunk chunk, String name, int x, int y, int z, int turn) {
        Direction facing = (new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST})[Math.floorMod(turn, 4)];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (HellFormationData.Part part : HellFormationData.parts(name)) {
            int dx = part.x(), dz = part.z();
            // Each pass turns the offset a quarter turn, mapping (dx, dz) to (-dz, dx). For
            // example, (2, 0) becomes (0, 2) after one turn and (-2, 0) after two; facing steps
            // through NORTH to WEST by the same count.
            for (int i = 0; i < Math.floorMod(turn, 4); i++) { int old = dx; dx = -dz; dz = old; }
            pos.m_122178_(x + dx, y + part.y(), z + dz);
            // Parts that would land outside this chunk's columns, at or above y 0, or below the
            // chunk's minimum height are dropped rather than spilling into neighbours.
            if (pos.m_123342_() < chunk.m_141937_() || pos.m_123342_() >= 0 || (pos.m_123341_() >> 4) != chunk.m_7697_().f_45578_ || (pos.m_123343_() >> 4) != chunk.m_7697_().f_45579_) continue;
            if (!chunk.m_8055_(pos).m_60795_()) continue;
            BlockState state = DeepSpaceBlocks.HELL_FORMATION.get().m_49966_().m_61124_(HellFormationBlock.PART, part.model()).m_61124_(HellFormationBlock.FACING, facing);
            // Writes straight into the section, with the coordinates masked to 0..15.
            chunk.m_183278_(chunk.m_151564_(pos.m_123342_())).m_62986_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state);
        }
    }

    private HellFormations() { }
}
