/*
 * Moves players between the Overworld, the space dimension, generated planet surfaces and Namek.
 * Each move is gated on server policy, story progress and a cooldown kept in the player's
 * persistent NBT. The public entry points only delegate to AtmosphereTravelService, and the
 * package-private complete methods carry out the actual transfer. Entering a planet records the
 * body and a return point under prefixed keys, and the return trip reads them back. Leaving Earth
 * records a home position that the Earth landing reuses. Landing spots come from a ring search
 * over the heightmap, and each generated planet gets a fixed surface cell derived by hashing its
 * id.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.text.DecimalFormat;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class DeepSpaceTravel {
    public static final ResourceKey<Level> SPACE = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dmzsuper", "space"));
    public static final ResourceKey<Level> PLANET_SURFACE = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dmzsuper", "planet_surface"));
    public static final ResourceKey<Level> NAMEK = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "namek"));
    public static final long HOME_EARTH_ID = 4990360384047042373L;
    public static final long HOME_MOON_ID = 5570758461820454209L;
    /**
     * Positions of Earth and Moon in the space dimension; completeEarthDeparture drops the player
     * above their midpoint.
     */
    public static final double HOME_EARTH_X = 0.0D;
    public static final double HOME_EARTH_Y = 112.0D;
    public static final double HOME_EARTH_Z = 700.0D;
    public static final double HOME_MOON_X = 238.0D;
    public static final double HOME_MOON_Y = 132.0D;
    public static final double HOME_MOON_Z = 700.0D;

    /**
     * Every persistent-data key this class reads or writes starts with this prefix, e.g.
     * NoeaDeepSpaceEntryCooldown.
     */
    private static final String TAG_PREFIX = "NoeaDeepSpace";
    private DeepSpaceTravel() {}

    public static void enterPlanet(ServerPlayer player, DeepSpacePlanetEntity planet) {
        AtmosphereTravelService.enter(player, planet);
    }

    static void completePlanetEntry(ServerPlayer player, DeepSpacePlanetEntity planet) {
        // Checks run in a fixed order: the player must still be in space, then server policy, then
        // the story gate for Earth and Moon, then whether the body has a solid surface, and last
        // the entry cooldown, which returns without any message.
        if (!player.m_9236_().m_46472_().equals(SPACE)) return;
        if (!V095ServerPolicySnapshot.current().deepSpaceEnabled()) {
            player.m_5661_(Component.m_237113_("Deep Space travel is disabled by this server.").m_130940_(ChatFormatting.RED), true);
            return;
        }
        // The Moon passes this gate and continues to the generic surface path below, while Earth
        // branches off to the Overworld.
        if ((planet.isHomeEarth() || planet.isHomeMoon()) && !hasUnlockedSpaceFlight(player)) {
            player.m_5661_(Component.m_237113_("Finish the Frieza Saga before entering the Earth-Moon system.").m_130940_(ChatFormatting.RED), true);
            return;
        }
        if (!planet.canLand()) {
            player.m_5661_(planet.isStar() ? Component.m_237113_("A star has no solid surface. Its plasma would consume you.").m_130940_(ChatFormatting.GOLD) : Component.m_237115_("message.noeabosses.deep_space.gas_giant_no_surface"), true);
            return;
        }
        CompoundTag persistent = player.getPersistentData();
        // Any positive cooldown blocks entry; the travel methods in this class set it to 60, 80 or
        // 100.
        if (persistent.m_128451_(TAG_PREFIX + "EntryCooldown") > 0) return;

        if (planet.isHomeEarth()) { landOnEarth(player); return; }
        if (planet.isNamek()) { landOnNamek(player, planet); return; }

        // All generated planets share this one surface dimension and are kept apart only by their
        // cell coordinates.
        ServerLevel surface = player.f_8924_.m_129880_(PLANET_SURFACE);
        if (surface == null) {
            player.m_5661_(Component.m_237115_("message.noeabosses.deep_space.surface_missing"), true);
            return;
        }
        int x = cellX(planet.getPlanetId());
        int z = cellZ(planet.getPlanetId());

        // The planet's identity and its space position are saved before teleporting, so
        // completeSpaceReturn can put the player back beside the same body; ReturnRadius later
        // raises the return height.
        persistent.m_128356_(TAG_PREFIX + "PlanetId", planet.getPlanetId());
        persistent.m_128356_(TAG_PREFIX + "PlanetSeed", planet.getPlanetSeed());
        persistent.m_128405_(TAG_PREFIX + "PlanetTier", planet.getTier());
        persistent.m_128405_(TAG_PREFIX + "PlanetPalette", planet.getPalette());
        persistent.m_128405_(TAG_PREFIX + "PlanetBodyKind", planet.getBodyKind());
        persistent.m_128347_(TAG_PREFIX + "ReturnX", planet.m_20185_());
        persistent.m_128347_(TAG_PREFIX + "ReturnY", planet.m_20186_());
        persistent.m_128347_(TAG_PREFIX + "ReturnZ", planet.m_20189_());
        persistent.m_128347_(TAG_PREFIX + "ReturnRadius", planet.getVisualRadius());
        persistent.m_128405_(TAG_PREFIX + "EntryCooldown", 60);

        // Generation and encounter setup both happen before the player is moved into the cell, and
        // landingY supplies the arrival height for this planet.
        DeepSpacePlanetBuilder.ensureGenerated(surface, planet);
        DeepSpaceEncounterService.prepareClaimVisit(surface, planet, player);
        SonicFlightService.stop(player);
        player.m_8999_(surface, x + 0.5D, DeepSpacePlanetBuilder.landingY(planet), z + 0.5D, player.m_146908_(), 0.0F);
        // This is the only sync here that passes true together with the planet's palette, tier,
        // seed, body kind and id; every exit passes false and zeros.
        DeepSpaceNetwork.sync(player, true, planet.getPalette(), planet.getTier(), planet.getPlanetSeed(), planet.getBodyKind(), planet.getPlanetId());
        player.m_5661_(Component.m_237110_("message.noeabosses.deep_space.enter_planet", planet.getTier()), false);
    }

    public static void returnToSpace(ServerPlayer player) {
        AtmosphereTravelService.leave(player);
    }

    static void completeSpaceReturn(ServerPlayer player) {
        // Return works from a generated surface or from Namek, and both of those entry paths store
        // the return keys.
        if (!(player.m_9236_().m_46472_().equals(PLANET_SURFACE) || player.m_9236_().m_46472_().equals(NAMEK))) return;
        ServerLevel space = player.f_8924_.m_129880_(SPACE);
        if (space == null) return;
        CompoundTag persistent = player.getPersistentData();
        // When a key is missing, x and z fall back to 0.5 and y falls back to 90.
        double x = persistent.m_128441_(TAG_PREFIX + "ReturnX") ? persistent.m_128459_(TAG_PREFIX + "ReturnX") : 0.5D;
        // A canonical body's fixed coordinates replace the stored return point and are written
        // back into the tag before use.
        CanonicalSolarSystem.Body canonical = CanonicalSolarSystem.body(persistent.m_128454_(TAG_PREFIX + "PlanetId"));
        if (canonical != null) {
            persistent.m_128347_(TAG_PREFIX + "ReturnX", canonical.x());
            persistent.m_128347_(TAG_PREFIX + "ReturnY", canonical.y());
            persistent.m_128347_(TAG_PREFIX + "ReturnZ", canonical.z());
            x = canonical.x();
        }
        double radius = persistent.m_128441_(TAG_PREFIX + "ReturnRadius") ? persistent.m_128459_(TAG_PREFIX + "ReturnRadius") : 5.0D;
        // The height clears the planet body, e.g. ReturnY 100 with radius 5 gives 100 + 10 + 12 =
        // 122; without ReturnRadius a radius of 5 is assumed.
        double y = persistent.m_128441_(TAG_PREFIX + "ReturnY") ? persistent.m_128459_(TAG_PREFIX + "ReturnY") + radius * 2.0D + 12.0D : 90.0D;
        double z = persistent.m_128441_(TAG_PREFIX + "ReturnZ") ? persistent.m_128459_(TAG_PREFIX + "ReturnZ") : 0.5D;
        // The cooldown is set before arrival, so landing beside the planet cannot immediately pass
        // the entry check again while it stays positive.
        persistent.m_128405_(TAG_PREFIX + "EntryCooldown", 80);
        SonicFlightService.stop(player);
        player.m_8999_(space, x, y, z, player.m_146908_(), 0.0F);
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        player.m_5661_(Component.m_237115_("message.noeabosses.deep_space.return"), true);
    }

    private static void landOnEarth(ServerPlayer player) {
        ServerLevel overworld = player.f_8924_.m_129880_(Level.f_46428_);
        if (overworld == null) return;
        CompoundTag persistent = player.getPersistentData();
        BlockPos fallback = overworld.m_220360_();
        // Prefers the position saved when leaving Earth, otherwise the centre of the world spawn
        // column; only x and z matter, because findSafeLanding derives y from the heightmap.
        double targetX = persistent.m_128441_(TAG_PREFIX + "HomeX") ? persistent.m_128459_(TAG_PREFIX + "HomeX") : fallback.m_123341_() + 0.5D;
        double targetZ = persistent.m_128441_(TAG_PREFIX + "HomeZ") ? persistent.m_128459_(TAG_PREFIX + "HomeZ") : fallback.m_123343_() + 0.5D;
        BlockPos landing = findSafeLanding(overworld, BlockPos.m_274561_(targetX, overworld.m_5736_(), targetZ), fallback);
        persistent.m_128405_(TAG_PREFIX + "EntryCooldown", 100);
        SonicFlightService.stop(player);
        player.m_8999_(overworld, landing.m_123341_() + 0.5D, landing.m_123342_(), landing.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
        // Motion and f_19789_ are zeroed after the teleport, so nothing from the flight carries
        // into the landing.
        player.m_20334_(0.0D, 0.0D, 0.0D);
        player.f_19789_ = 0.0F;
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        player.m_5661_(Component.m_237113_("You descended through Earth's atmosphere and returned to the Overworld.").m_130940_(ChatFormatting.AQUA), false);
    }

    private static void landOnNamek(ServerPlayer player, DeepSpacePlanetEntity planet) {
        ServerLevel namek = player.f_8924_.m_129880_(NAMEK);
        if (namek == null) {
            player.m_5661_(Component.m_237113_("Planet Namek is unavailable. Verify the Dragon Mine Z dimension is installed.").m_130940_(ChatFormatting.RED), true);
            return;
        }
        CompoundTag persistent = player.getPersistentData();
        // Namek stores the same return keys as a generated planet, so completeSpaceReturn, which
        // accepts the Namek dimension, can bring the player back beside this body.
        persistent.m_128356_(TAG_PREFIX + "PlanetId", planet.getPlanetId());
        persistent.m_128356_(TAG_PREFIX + "PlanetSeed", planet.getPlanetSeed());
        persistent.m_128405_(TAG_PREFIX + "PlanetTier", planet.getTier());
        persistent.m_128405_(TAG_PREFIX + "PlanetPalette", planet.getPalette());
        persistent.m_128405_(TAG_PREFIX + "PlanetBodyKind", planet.getBodyKind());
        persistent.m_128347_(TAG_PREFIX + "ReturnX", planet.m_20185_());
        persistent.m_128347_(TAG_PREFIX + "ReturnY", planet.m_20186_());
        persistent.m_128347_(TAG_PREFIX + "ReturnZ", planet.m_20189_());
        persistent.m_128347_(TAG_PREFIX + "ReturnRadius", planet.getVisualRadius());

        BlockPos fallback = namek.m_220360_();
        // Namek always lands near its own spawn position rather than at a per-planet cell.
        BlockPos landing = findSafeLanding(namek, new BlockPos(fallback.m_123341_(), namek.m_5736_(), fallback.m_123343_()), fallback);
        persistent.m_128405_(TAG_PREFIX + "EntryCooldown", 100);
        SonicFlightService.stop(player);
        player.m_8999_(namek, landing.m_123341_() + 0.5D, landing.m_123342_(), landing.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
        player.m_20334_(0.0D, 0.0D, 0.0D);
        player.f_19789_ = 0.0F;
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        player.m_5661_(Component.m_237113_("You descended onto Planet Namek. This story world cannot be conquered or destroyed.").m_130940_(ChatFormatting.GREEN), false);
    }

    /**
     * Searches widening rings around the preferred column for a safe spot on the motion-blocking
     * heightmap, loading each chunk before it is queried, and falls back to the given position.
     */
    static BlockPos findSafeLanding(ServerLevel level, BlockPos preferred, BlockPos fallback) {
        // Radius steps 0, 4, ..., 64 give 17 rings, and each ring holds max(8, 2r) points, e.g. 8
        // at r=4, 16 at r=8 and 128 at r=64, so up to 1089 columns are tried before the fallback.
        for (int radius = 0; radius <= 64; radius += 4) {
            int points = radius == 0 ? 1 : Math.max(8, radius * 2);
            for (int index = 0; index < points; index++) {
                double angle = points == 1 ? 0.0D : Math.PI * 2.0D * index / points;
                int x = preferred.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
                int z = preferred.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
                // Only the preferred x and z are used; its y is replaced by the heightmap top.
                BlockPos column = new BlockPos(x, level.m_5736_(), z);
                level.m_46745_(column);
                int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos feet = new BlockPos(x, topY, z);
                if (isSafeLanding(level, feet)) return feet;
            }
        }
        level.m_46745_(fallback);
        int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fallback.m_123341_(), fallback.m_123343_());
        BlockPos spawnFeet = new BlockPos(fallback.m_123341_(), topY, fallback.m_123343_());
        if (isSafeLanding(level, spawnFeet)) return spawnFeet;
        // If even the fallback column is unsafe, the position is returned unchecked, at least one
        // block above the fallback's own y.
        return new BlockPos(fallback.m_123341_(), Math.max(topY, fallback.m_123342_() + 1), fallback.m_123343_());
    }

    static boolean isSafeLanding(ServerLevel level, BlockPos feet) {
        // Feet y must lie strictly between m_141937_() + 1 and m_151558_() - 2. The block below
        // needs a sturdy upward face, and the feet and head blocks must have empty collision
        // shapes and no fluid.
        return feet.m_123342_() > level.m_141937_() + 1 && feet.m_123342_() < level.m_151558_() - 2
            && level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
            && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
            && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
            && level.m_6425_(feet).m_76178_() && level.m_6425_(feet.m_7494_()).m_76178_();
    }

    public static boolean hasCompletedStory(ServerPlayer player) {
        // Yields false when the player has no stats capability; otherwise it checks the quest key
        // built from buu_saga and 35.
        return StatsProvider.get(StatsCapability.INSTANCE, player)
            .map((StatsData stats) -> stats.getPlayerQuestData().isQuestCompleted(PlayerQuestData.sagaQuestKey("buu_saga", 35)))
            .orElse(false);
    }

    /**
     * The same check with frieza_saga and 16 gates both leaving Earth and entering the Earth or
     * Moon body.
     */
    public static boolean hasUnlockedSpaceFlight(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
            .map((StatsData stats) -> stats.getPlayerQuestData()
                .isQuestCompleted(PlayerQuestData.sagaQuestKey("frieza_saga", 16)))
            .orElse(false);
    }

    public static boolean enterSpaceFromEarth(ServerPlayer player) {
        return AtmosphereTravelService.leave(player);
    }

    static boolean completeEarthDeparture(ServerPlayer player) {
        if (player.m_9236_().m_46472_() != Level.f_46428_) return false;
        // Refusals for policy or story reasons also set a cooldown of 100, so repeated attempts
        // are dropped here without messages while it stays positive.
        if (player.getPersistentData().m_128451_(TAG_PREFIX + "EntryCooldown") > 0) return false;
        if (!V095ServerPolicySnapshot.current().deepSpaceEnabled()) {
            player.getPersistentData().m_128405_(TAG_PREFIX + "EntryCooldown", 100);
            player.m_5661_(Component.m_237113_("Deep Space travel is disabled by this server.").m_130940_(ChatFormatting.RED), true);
            return false;
        }
        if (!hasUnlockedSpaceFlight(player)) {
            player.getPersistentData().m_128405_(TAG_PREFIX + "EntryCooldown", 100);
            player.m_5661_(Component.m_237113_("You must finish the Frieza Saga before flying beyond Earth's atmosphere.").m_130940_(ChatFormatting.RED), true);
            return false;
        }
        ServerLevel space = player.f_8924_.m_129880_(SPACE);
        if (space == null) return false;
        CompoundTag persistent = player.getPersistentData();
        persistent.m_128405_(TAG_PREFIX + "EntryCooldown", 100);
        // landOnEarth later reads only HomeX and HomeZ and derives the landing height itself.
        persistent.m_128359_(TAG_PREFIX + "HomeDimension", Level.f_46428_.m_135782_().toString());
        persistent.m_128347_(TAG_PREFIX + "HomeX", player.m_20185_());
        persistent.m_128347_(TAG_PREFIX + "HomeY", player.m_20186_());
        persistent.m_128347_(TAG_PREFIX + "HomeZ", player.m_20189_());
        SonicFlightService.stop(player);
        // Arrive midway between Earth and Moon, above both bodies.
        player.m_8999_(space, (HOME_EARTH_X + HOME_MOON_X) * 0.5D, Math.max(HOME_EARTH_Y, HOME_MOON_Y) + 115.0D, HOME_EARTH_Z, player.m_146908_(), 0.0F);
        DeepSpaceEvents.ensureHomeSystem(space, true);
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        player.m_5661_(Component.m_237113_("You broke through the atmosphere and entered Deep Space!").m_130940_(ChatFormatting.AQUA), false);
        return true;
    }

    public static boolean isHomeSystem(long planetId) { return CanonicalSolarSystem.isCanonical(planetId); }

    /**
     * floorMod keeps the hash in 0..8191, subtracting 4096 gives -4096..4095, and the 2048 stride
     * spaces the cells, e.g. a remainder of 4097 gives x 2048; cellZ uses a different xor
     * constant, so the two axes are hashed independently.
     */
    public static int cellX(long planetId) { return ((int) Math.floorMod(mix64(planetId ^ 0x4F1BBCDCBFA54001L), 8192L) - 4096) * 2048; }
    public static int cellZ(long planetId) { return ((int) Math.floorMod(mix64(planetId ^ 0x94D049BB133111EBL), 8192L) - 4096) * 2048; }

    /**
     * Two xor-shift-multiply rounds and a final xor-shift let every input bit affect the output
     * before the cell modulo is taken.
     */
    public static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Non-finite input gives MAX. Each division by 1000 advances one suffix, up to Sp, and fewer
     * decimals are shown as the value grows, e.g. 999 → 999, 25,000 → 25.0K, 1,500,000 → 1.50M.
     */
    public static String formatPower(double value) {
        if (!Double.isFinite(value)) return "MAX";
        String[] suffix = {"", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp"};
        int index = 0;
        while (Math.abs(value) >= 999.5D && index < suffix.length - 1) { value /= 1000.0D; index++; }
        DecimalFormat format = new DecimalFormat(value >= 100.0D ? "0" : value >= 10.0D ? "0.0" : "0.00");
        return format.format(value) + suffix[index];
    }
}
