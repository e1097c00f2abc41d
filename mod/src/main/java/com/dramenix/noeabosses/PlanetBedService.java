/*
 * Keeps a per-player snapshot of the planet that a surface bed stands on, and uses it to send the
 * player back to that bed with the planet's travel fields restored. remember writes the snapshot
 * under NoeaPlanetBed in the player's persistent data. resolve refreshes the snapshot and finds a
 * standing spot. reviveAtSpawn and the respawn handler copy the snapshot back onto the
 * NoeaDeepSpace fields through applyPlanet and then sync the client. clone carries the snapshot to
 * the new player object.
 */
package com.dramenix.noeabosses;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Survival bed persistence, planet teleport restore, and vanilla-compatible respawn. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class PlanetBedService {
    /**
     * Key of the bed snapshot compound, which holds a long Bed plus copies of the prefixed planet
     * fields.
     */
    private static final String BED = "NoeaPlanetBed";
    private static final String PREFIX = "NoeaDeepSpace";
    /**
     * Suffixes of the planet fields; each is stored as PREFIX plus suffix, e.g.
     * NoeaDeepSpacePlanetId, both on the player and inside the snapshot.
     */
    private static final String[] FIELDS = {
            "PlanetId", "PlanetSeed", "PlanetTier", "PlanetPalette", "PlanetBodyKind",
            "ReturnX", "ReturnY", "ReturnZ", "ReturnRadius"};

    /**
     * planet is the bed snapshot for a planet-surface bed, otherwise an empty compound, which
     * applyPlanet treats as nothing to restore.
     */
    public record Destination(ServerLevel level, Vec3 position, CompoundTag planet) {}

    private PlanetBedService() {}

    /**
     * The snapshot is rebuilt only when the bed position changes, so an unchanged bed keeps its
     * earlier tier and return fields.
     */
    public static void remember(ServerPlayer player) {
        var root = player.getPersistentData();
        // If the respawn point is off the planet surface or missing, any snapshot is dropped so a
        // stale planet is never restored.
        if (!player.m_8963_().equals(DeepSpaceTravel.PLANET_SURFACE) || player.m_8961_() == null) {
            root.m_128473_(BED);
            return;
        }
        var current = root.m_128469_(BED);
        // The bed position is packed into a long; a match means the snapshot already describes
        // this bed.
        if (current.m_128441_("Bed") && current.m_128454_("Bed") == player.m_8961_().m_121878_()) return;
        var level = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        // Without the surface level no region lookup is possible, so the old snapshot stays as it
        // was.
        if (level == null) return;
        var shape = regionAt(level, player.m_8961_());
        if (shape == null) {
            // A bed outside a known planet region is not anchored to a planet.
            root.m_128473_(BED);
            return;
        }
        var memento = new CompoundTag();
        memento.m_128356_("Bed", player.m_8961_().m_121878_());
        // The player's current fields are copied only when they name the same planet id, so return
        // coordinates and tier from the current trip survive, while a bed on another planet starts
        // fresh.
        if (root.m_128454_(PREFIX + "PlanetId") == shape.id()) {
            for (var field : FIELDS) {
                var data = root.m_128423_(PREFIX + field);
                if (data != null) memento.m_128365_(PREFIX + field, data.m_6426_());
            }
        }
        // Id, seed and palette always come from the region and replace any copied values.
        memento.m_128356_(PREFIX + "PlanetId", shape.id()); memento.m_128356_(PREFIX + "PlanetSeed", shape.seed());
        memento.m_128405_(PREFIX + "PlanetPalette", shape.palette());
        var layout = DeepSpaceSavedData.get(level).bodyLayout(shape.id());
        // Moons are kind 1; otherwise the saved body layout decides, with 0 when there is none.
        // Example: a non-moon with layout kind 2 gets 2, unless a copied PlanetBodyKind is already
        // present.
        int bodyKind = shape.moon() ? 1 : layout == null ? 0 : layout.kind();
        if (!memento.m_128441_(PREFIX + "PlanetBodyKind")) memento.m_128405_(PREFIX + "PlanetBodyKind", bodyKind);
        // Default tier is the body's navigation tier unless one was copied above.
        if (!memento.m_128441_(PREFIX + "PlanetTier"))
            memento.m_128405_(PREFIX + "PlanetTier", DeepSpaceEvents.navigationTier(shape.seed(), bodyKind));
        // A canonical body overrides the return position and tier.
        var seeded = CanonicalSolarSystem.body(shape.id());
        // ReturnRadius is left alone here, so a copied radius remains.
        if (seeded != null) {
            memento.m_128347_(PREFIX + "ReturnX", seeded.x()); memento.m_128347_(PREFIX + "ReturnY", seeded.y());
            memento.m_128347_(PREFIX + "ReturnZ", seeded.z());
            memento.m_128405_(PREFIX + "PlanetTier", seeded.tier());
        }
        // The new compound replaces the earlier snapshot as a whole.
        root.m_128365_(BED, memento);
    }

    private static PlanetRegionData.Region regionAt(ServerLevel level, BlockPos bed) {
        return PlanetRegionData.get(level).at(bed);
    }

    /** Resolves the standing position at the respawn bed, or empty if there is none or its planet is destroyed. */
    public static Optional<Destination> resolve(ServerPlayer player) {
        var level = player.f_8924_.m_129880_(player.m_8963_());
        var bed = player.m_8961_();
        if (level == null || bed == null) return Optional.empty();
        var planet = new CompoundTag();
        // Only planet-surface beds use the snapshot; for other dimensions planet stays empty and
        // the respawn search alone decides.
        if (level.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) {
            // remember runs first so the snapshot matches the current bed before it is read.
            remember(player);
            planet = player.getPersistentData().m_128469_(BED).m_6426_();
            // An absent Bed key means remember found no region or cleared the snapshot; a
            // destroyed planet also gives an empty result even though the bed exists.
            if (!planet.m_128441_("Bed") || DeepSpaceSavedData.get(level).isPlanetDestroyed(planet.m_128454_(PREFIX + "PlanetId")))
                return Optional.empty();
        }
        level.m_46745_(bed);
        var spawn = Player.m_36130_(level, bed, player.m_8962_(), player.m_8964_(), true);
        // An empty search result also makes the whole resolve empty.
        return spawn.isPresent() ? Optional.of(new Destination(level, spawn.get(), planet)) : Optional.empty();
    }

    /** Clears a planet-surface respawn point that can no longer be resolved, preserving vanilla fallback spawning. */
    public static void invalidateDestroyedBed(ServerPlayer player) {
        // Only planet-surface points are cleared, and only when resolve fails; resolve also
        // refreshes the snapshot as a side effect.
        if (!player.m_8963_().equals(DeepSpaceTravel.PLANET_SURFACE) || resolve(player).isPresent()) return;
        player.m_9158_(Level.f_46428_, null, 0.0F, false, false);
    }

    /** Teleports the player to the resolved bed, or to the overworld spawn if there is none. */
    public static void reviveAtSpawn(ServerPlayer player) {
        // Fields are applied before the teleport so the player arrives with the planet identity,
        // and sync runs after the move so it reads the new dimension.
        var resolved = resolve(player);
        if (resolved.isPresent()) {
            var destination = resolved.get();
            applyPlanet(player, destination.planet());
            var spawn = destination.position();
            player.m_8999_(destination.level(), spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                    player.m_8962_(), 0.0F);
            sync(player, destination.planet());
        } else {
            // A dead planet-surface respawn point is dropped first, so later deaths do not try it
            // again.
            invalidateDestroyedBed(player);
            ServerLevel overworld = player.f_8924_.m_129783_();
            // The +0.5 offsets centre the player on the spawn block.
            var spawn = overworld.m_220360_();
            player.m_8999_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_(),
                    spawn.m_123343_() + 0.5, player.m_8962_(), 0.0F);
            // No planet remains; clear the client's planet state.
            DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        }
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
    }

    private static void applyPlanet(ServerPlayer player, CompoundTag planet) {
        // An empty snapshot means nothing to restore, so the player's current fields stay as they
        // are.
        if (planet.m_128456_()) return;
        // Copy the remembered planet fields onto the player, clearing the ones that are missing.
        for (var field : FIELDS) {
            var data = planet.m_128423_(PREFIX + field);
            if (data != null) player.getPersistentData().m_128365_(PREFIX + field, data.m_6426_());
            else player.getPersistentData().m_128473_(PREFIX + field);
        }
        player.getPersistentData().m_128405_("NoeaDeepSpaceEntryCooldown", 100);
    }

    /**
     * Values come from the snapshot, not from the player. Absent keys read as zero, so an empty
     * snapshot sends palette, tier, seed, kind and id of 0. The surface flag comes from the level
     * the player is actually in.
     */
    private static void sync(ServerPlayer player, CompoundTag planet) {
        boolean onSurface = player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE);
        DeepSpaceNetwork.sync(player, onSurface, planet.m_128451_(PREFIX + "PlanetPalette"),
                planet.m_128451_(PREFIX + "PlanetTier"), planet.m_128454_(PREFIX + "PlanetSeed"),
                planet.m_128451_(PREFIX + "PlanetBodyKind"), planet.m_128454_(PREFIX + "PlanetId"));
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Copying from the old player object to the new one keeps the snapshot when the player
        // object is replaced.
        var old = event.getOriginal().getPersistentData();
        if (old.m_128441_(BED)) event.getEntity().getPersistentData().m_128365_(BED, old.m_128469_(BED).m_6426_());
    }

    /**
     * LOWEST priority makes this run after other respawn listeners, and it acts only for players
     * who end up on the planet surface.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) return;
        // The snapshot is refreshed first so the restored fields match the bed the player actually
        // respawned at.
        remember(player);
        var planet = player.getPersistentData().m_128469_(BED);
        applyPlanet(player, planet);
        sync(player, planet);
    }
}
