/*
 * Builds the navigation snapshot nodes for the galaxy bodies around a point in the space level.
 * The treasure planet is dropped from the regular results and re-added at the front only when it
 * is available and revealed to the player. At most 512 entries are then turned into nodes. Each
 * node takes its name and tier from the canonical system, from a generated name, or from a
 * matching custom definition, and a saved name overrides the name.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Lists the galaxy bodies around a point for the navigation snapshot. */
public final class GalaxyCatalog {
    public static List<GalaxySnapshotPacket.Node> survey(ServerPlayer player, Vec3 center) {
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        // Without the space level there is nothing to list.
        if (space == null) return List.of();
        List<DeepSpaceLandmarksPacket.Entry> landmarks = new ArrayList<>(
                DeepSpaceEvents.galaxyBodies(space, center, 12000.0));
        // Removing the treasure planet here means it appears at most once, and only when the check
        // below passes.
        landmarks.removeIf(entry -> entry.id() == TreasurePlanetData.ID);
        if (TreasurePlanetService.available(space) && TreasurePlanetService.revealed(player)) {
            landmarks.add(0, TreasurePlanetService.body(space));
        }
        return landmarks.stream().limit(512).map(entry -> {
            CanonicalSolarSystem.Body canonical = CanonicalSolarSystem.body(entry.id());
            String builtinName = canonical == null ? generatedName(entry) : canonical.name();
            int tier = canonical == null ? DeepSpaceEvents.navigationTier(entry.seed(), entry.bodyKind())
                    : canonical.tier();
            // The loop never breaks, so when several custom definitions share an id, the last
            // one's name and tier win.
            for (var definition : V095CustomDefinitionRegistry.current().planets()) {
                if (definition.numericId() == entry.id()) {
                    builtinName = definition.displayName();
                    tier = definition.tier();
                }
            }
            boolean landable = entry.type() == 0
                    && entry.bodyKind() != 4
                    && entry.bodyKind() != 2;
            // These two bodies stay locked until space flight is unlocked.
            boolean locked = (entry.id() == 4990360384047042373L || entry.id() == 5570758461820454209L)
                    && !DeepSpaceTravel.hasUnlockedSpaceFlight(player);
            var saved = DeepSpaceSavedData.get(space);
            String name = saved.getPlanetName(entry.id());
            // An empty saved name falls back to the built-in or custom name.
            if (name.isEmpty()) name = builtinName;
            String bounded = name.length() <= 96 ? name : name.substring(0, 96);
            return new GalaxySnapshotPacket.Node(entry, bounded, tier, landable, locked,
                    PlanetNaming.allowed(saved, entry.id(), player.m_20148_()));
        }).toList();
    }

    public static String generatedName(DeepSpaceLandmarksPacket.Entry entry) {
        if (entry.id() == TreasurePlanetData.ID) return "Treasure Planet";
        String[] left = {"Aster", "Veyra", "Orin", "Neris", "Talos", "Ivara", "Rhyx", "Caeli", "Oryn", "Nox", "Eris", "Luma"};
        String prefix = entry.type() == 1 ? "Rift "
                : entry.bodyKind() == 4 ? "Star " : "";
        // Example: seed -1 gives floorMod index 11, "Luma", and id 100000 in unsigned base 36 is
        // "255s". A type 0 body of kind 4 is therefore named "Star Luma 255S".
        return prefix + left[Math.floorMod(entry.seed(), left.length)] + " "
                + Long.toUnsignedString(entry.id(), 36).substring(0, Math.min(4, Long.toUnsignedString(entry.id(), 36).length()))
                .toUpperCase(Locale.ROOT);
    }

    private GalaxyCatalog() {}
}
