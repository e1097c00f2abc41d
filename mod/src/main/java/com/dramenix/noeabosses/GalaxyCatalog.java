/*
 * Builds the galaxy-map node list for one player from the bodies within 12,000 units of an origin
 * in the space level. The treasure planet is removed and put back at the head only when the
 * service reports it available and revealed to that player, and the list is capped at 512 nodes.
 * Each node's name and tier come from the canonical system, are then overridden by custom
 * definitions, and a saved planet name finally replaces the name. Lock state and naming permission
 * are worked out per player.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class GalaxyCatalog {
    /** Builds a bounded list of galaxy nodes around the origin, as seen by the player. */
    public static List<GalaxySnapshotPacket.Node> survey(ServerPlayer player, Vec3 origin) {
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        // When the space level does not exist, the survey returns an empty list.
        if (space == null) return List.of();
        ArrayList<DeepSpaceLandmarksPacket.Entry> bodies = new ArrayList<>(DeepSpaceEvents.galaxyBodies(space, origin, 12_000.0D));
        // Removing the body first means an unrevealed treasure planet never appears and a revealed
        // one appears only once.
        bodies.removeIf(body -> body.id() == TreasurePlanetData.ID);
        if (TreasurePlanetService.available(space) && TreasurePlanetService.revealed(player)) bodies.add(0, TreasurePlanetService.body(space));
        return bodies.stream().limit(512L).map(body -> {
            CanonicalSolarSystem.Body canonical = CanonicalSolarSystem.body(body.id());
            String name = canonical == null ? generatedName(body) : canonical.name();
            int tier = canonical == null ? DeepSpaceEvents.navigationTier(body.seed(), body.bodyKind()) : canonical.tier();
            // Every custom planet with a matching id overrides the name and tier, so when several
            // match, the last one wins.
            for (var custom : V095CustomDefinitionRegistry.current().planets()) {
                if (custom.numericId() == body.id()) {
                    name = custom.displayName(); tier = custom.tier();
                }
            }
            // Only type-0 bodies that are neither kind 4 (star) nor kind 2 can be landed on.
            boolean landable = body.type() == 0
                && body.bodyKind() != DeepSpacePlanetEntity.STAR
                    && body.bodyKind() != DeepSpacePlanetEntity.GAS_GIANT;
            // These two ids stay locked until space flight is unlocked; for the Beerus body, the
            // next line replaces this result with a check on the player tag alone.
            boolean locked = (body.id() == DeepSpaceTravel.HOME_EARTH_ID || body.id() == DeepSpaceTravel.HOME_MOON_ID)
                && !DeepSpaceTravel.hasUnlockedSpaceFlight(player);
            if (body.id() == CanonicalSolarSystem.BEERUS_ID) locked = !player.m_19880_().contains("noeabosses.beerus_planet_unlocked");
            // A saved name beats both canonical and custom names, and the final name is cut to 96
            // characters.
            DeepSpaceSavedData saved = DeepSpaceSavedData.get(space);
            String customName = saved.getPlanetName(body.id());
            if (!customName.isEmpty()) name = customName;
            return new GalaxySnapshotPacket.Node(
                body,
                name.length() > 96 ? name.substring(0, 96) : name,
                tier,
                landable,
                locked,
                PlanetNaming.allowed(saved, body.id(), player.m_20148_())
            );
        }).toList();
    }

    /** Deterministic label for bodies without a canonical or custom name. */
    public static String generatedName(DeepSpaceLandmarksPacket.Entry body) {
        // The same id and seed always produce the same label. floorMod keeps negative seeds in
        // range, so seed -1 picks index 11, "Luma". The suffix is up to the first four characters
        // of the unsigned base-36 id, upper-cased.
        if (body.id() == TreasurePlanetData.ID) return "Treasure Planet";
        String[] roots = {"Aster", "Veyra", "Orin", "Neris", "Talos", "Ivara", "Rhyx", "Caeli", "Oryn", "Nox", "Eris", "Luma"};
        String prefix = body.type() == 1 ? "Rift "
            : body.bodyKind() == DeepSpacePlanetEntity.STAR ? "Star " : "";
        return prefix + roots[Math.floorMod(body.seed(), roots.length)]
            + " " + Long.toUnsignedString(body.id(), 36).substring(0, Math.min(4, Long.toUnsignedString(body.id(), 36).length()))
                .toUpperCase(Locale.ROOT);
    }

    private GalaxyCatalog() {}
}
