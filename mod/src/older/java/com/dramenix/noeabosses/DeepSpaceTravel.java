/*
 * Moves players between the space dimension, a shared generated planet-surface level, Namek and
 * the Overworld, keeping all travel state in the player's persistent tags under one key prefix.
 * The public methods only delegate to AtmosphereTravelService, while the package-private complete
 * methods check the current dimension, server policy, quest progress and an EntryCooldown tag
 * before moving anyone. Planet entry records the planet's identity and position so
 * completeSpaceReturn can put the player back beside it, and Earth departure records Home
 * coordinates that landOnEarth later reads. findSafeLanding and isSafeLanding pick landing
 * columns, cellX and cellZ spread planets across the surface level through mix64, and formatPower
 * shortens large numbers.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.text.DecimalFormat;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class DeepSpaceTravel {
    /**
     * Every tag key in this class is this prefix plus a suffix, so EntryCooldown is stored as
     * NoeaDeepSpaceEntryCooldown; changing the prefix means tags already saved on players are no
     * longer read.
     */
    private static final String TAG_PREFIX = "NoeaDeepSpace";

    public static final ResourceKey<Level> SPACE = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("dmzsuper", "space"));
    public static final ResourceKey<Level> PLANET_SURFACE = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("dmzsuper", "planet_surface"));
    public static final ResourceKey<Level> NAMEK = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("dragonminez", "namek"));

    // Earth and Moon planet IDs
    public static final long HOME_EARTH_ID = 4990360384047042373L;
    public static final long HOME_MOON_ID = 5570758461820454209L;

    /**
     * Of these coordinates only the Y values are used here: completeEarthDeparture spawns at the
     * larger of HOME_EARTH_Y and HOME_MOON_Y plus 115, which is 132 + 115 = 247.
     */
    public static final double HOME_EARTH_X = 0;
    public static final double HOME_EARTH_Y = 112;
    public static final double HOME_EARTH_Z = 700;
    public static final double HOME_MOON_X = 238;
    public static final double HOME_MOON_Y = 132;
    public static final double HOME_MOON_Z = 700;

    private DeepSpaceTravel() {
    }

    public static void enterPlanet(ServerPlayer player, DeepSpacePlanetEntity planet) {
        AtmosphereTravelService.enter(player, planet);
    }

    /**
     * Guards run in a fixed order: the player must be in SPACE, deep space must be enabled, the
     * home Earth and Moon need the Frieza Saga flag, and the planet must allow landing. Only then
     * is the cooldown checked, so a cooling-down player is turned away silently. Home Earth goes
     * to the Overworld and Namek to its own level, while every other planet shares PLANET_SURFACE.
     */
    static void completePlanetEntry(ServerPlayer player, DeepSpacePlanetEntity planet) {
        if (!player.m_9236_().m_46472_().equals(SPACE)) return;
        if (!V095ServerPolicySnapshot.current().deepSpaceEnabled()) {
            player.m_5661_(Component.m_237113_("Deep Space travel is disabled by this server.").m_130940_(ChatFormatting.RED), true);
            return;
        }
        if ((planet.isHomeEarth() || planet.isHomeMoon()) && !hasUnlockedSpaceFlight(player)) {
            player.m_5661_(Component.m_237113_("Finish the Frieza Saga before entering the Earth-Moon system.").m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Stars get a gold message; any other body that cannot be landed on gets the gas-giant
        // translation key.
        if (!planet.canLand()) {
            player.m_5661_(planet.isStar()
                    ? Component.m_237113_("A star has no solid surface. Its plasma would consume you.").m_130940_(ChatFormatting.GOLD)
                    : Component.m_237115_("message.noeabosses.deep_space.gas_giant_no_surface"), true);
            return;
        }
        var data = player.getPersistentData();
        // Any positive EntryCooldown blocks entry with no message, which stops a player from
        // bouncing straight back in after arriving.
        if (data.m_128451_(TAG_PREFIX + "EntryCooldown") > 0) return;
        if (planet.isHomeEarth()) { landOnEarth(player); return; }
        if (planet.isNamek()) {
            landOnNamek(player, planet);
            return;
        }
        // All ordinary planets share this single level, separated only by the cell that cellX and
        // cellZ derive from the planet id.
        ServerLevel surface = player.f_8924_.m_129880_(PLANET_SURFACE);
        if (surface == null) {
            player.m_5661_(Component.m_237115_("message.noeabosses.deep_space.surface_missing"), true);
            return;
        }
        int centerX = cellX(planet.getPlanetId());
        int centerZ = cellZ(planet.getPlanetId());
        // These tags are written before the move so completeSpaceReturn can read PlanetId and the
        // Return values to place the player above this planet again.
        data.m_128356_(TAG_PREFIX + "PlanetId", planet.getPlanetId());
        data.m_128356_(TAG_PREFIX + "PlanetSeed", planet.getPlanetSeed());
        data.m_128405_(TAG_PREFIX + "PlanetTier", planet.getTier());
        data.m_128405_(TAG_PREFIX + "PlanetPalette", planet.getPalette());
        data.m_128405_(TAG_PREFIX + "PlanetBodyKind", planet.getBodyKind());
        data.m_128347_(TAG_PREFIX + "ReturnX", planet.m_20185_());
        data.m_128347_(TAG_PREFIX + "ReturnY", planet.m_20186_());
        data.m_128347_(TAG_PREFIX + "ReturnZ", planet.m_20189_());
        data.m_128347_(TAG_PREFIX + "ReturnRadius", planet.getVisualRadius());
        // Cooldown is 60 here, against 80 on return to space and 100 for Earth or Namek landings
        // and Earth departures.
        data.m_128405_(TAG_PREFIX + "EntryCooldown", 60);
        // The surface is generated and the encounter prepared before the player is moved, and the
        // arrival height comes from landingY for this planet at the cell center plus 0.5 on each
        // axis.
        DeepSpacePlanetBuilder.ensureGenerated(surface, planet);
        DeepSpaceEncounterService.prepareClaimVisit(surface, planet, player);
        player.m_8999_(surface, centerX + 0.5, DeepSpacePlanetBuilder.landingY(planet), centerZ + 0.5, player.m_146908_(), 0.0F);
        // Passing true along with palette, tier, seed, kind and id sends the surface state; every
        // other sync in this class passes false with zeros.
        DeepSpaceNetwork.sync(player, true, planet.getPalette(), planet.getTier(), planet.getPlanetSeed(), planet.getBodyKind(), planet.getPlanetId());
        player.m_5661_(Component.m_237110_("message.noeabosses.deep_space.enter_planet", planet.getTier()), false);
    }

    public static void returnToSpace(ServerPlayer player) {
        AtmosphereTravelService.leave(player);
    }

    /**
     * Works only from PLANET_SURFACE or NAMEK. A canonical body found for the stored PlanetId
     * overrides and rewrites the Return tags with its fixed position; otherwise the recorded
     * planet position is used. The height is ReturnY + 2 × radius + 12, so ReturnY 100 with radius
     * 5 gives 122. Without tags x and z fall back to 0.5, radius to 5 and y to 90.
     */
    static void completeSpaceReturn(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(PLANET_SURFACE) && !player.m_9236_().m_46472_().equals(NAMEK)) return;
        ServerLevel space = player.f_8924_.m_129880_(SPACE);
        if (space == null) return;
        var data = player.getPersistentData();
        double x = data.m_128441_(TAG_PREFIX + "ReturnX") ? data.m_128459_(TAG_PREFIX + "ReturnX") : 0.5;
        var body = CanonicalSolarSystem.body(data.m_128454_(TAG_PREFIX + "PlanetId"));
        if (body != null) {
            data.m_128347_(TAG_PREFIX + "ReturnX", body.x());
            data.m_128347_(TAG_PREFIX + "ReturnY", body.y());
            data.m_128347_(TAG_PREFIX + "ReturnZ", body.z());
            x = body.x();
        }
        double radius = data.m_128441_(TAG_PREFIX + "ReturnRadius") ? data.m_128459_(TAG_PREFIX + "ReturnRadius") : 5.0;
        double y = data.m_128441_(TAG_PREFIX + "ReturnY")
                ? data.m_128459_(TAG_PREFIX + "ReturnY") + radius * 2.0 + 12.0
                : 90.0;
        double z = data.m_128441_(TAG_PREFIX + "ReturnZ") ? data.m_128459_(TAG_PREFIX + "ReturnZ") : 0.5;
        // The cooldown is set before the move so completePlanetEntry refuses an immediate re-entry
        // on arrival in space.
        data.m_128405_(TAG_PREFIX + "EntryCooldown", 80);
        player.m_8999_(space, x, y, z, player.m_146908_(), 0.0F);
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        player.m_5661_(Component.m_237115_("message.noeabosses.deep_space.return"), true);
    }

    /**
     * The target column is the HomeX and HomeZ recorded by completeEarthDeparture, or the position
     * from m_220360_ plus 0.5 when those tags are absent; findSafeLanding then searches around it.
     */
    private static void landOnEarth(ServerPlayer player) {
        ServerLevel overworld = player.f_8924_.m_129880_(Level.f_46428_);
        if (overworld == null) return;
        var data = player.getPersistentData();
        BlockPos fallback = overworld.m_220360_();
        double x = data.m_128441_(TAG_PREFIX + "HomeX") ? data.m_128459_(TAG_PREFIX + "HomeX") : fallback.m_123341_() + 0.5;
        double z = data.m_128441_(TAG_PREFIX + "HomeZ") ? data.m_128459_(TAG_PREFIX + "HomeZ") : fallback.m_123343_() + 0.5;
        BlockPos landing = findSafeLanding(overworld, BlockPos.m_274561_(x, overworld.m_5736_(), z), fallback);
        data.m_128405_(TAG_PREFIX + "EntryCooldown", 100);
        player.m_8999_(overworld, landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5, player.m_146908_(), 0);
        player.m_20334_(0, 0, 0);
        player.f_19789_ = 0;
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        player.m_5661_(Component.m_237113_("You descended through Earth's atmosphere and returned to the Overworld.").m_130940_(ChatFormatting.AQUA), false);
    }

    /**
     * Writes the same planet tags as completePlanetEntry so completeSpaceReturn can bring the
     * player back beside the Namek body, but the landing search centers on the level's m_220360_
     * position instead of any stored home.
     */
    private static void landOnNamek(ServerPlayer player, DeepSpacePlanetEntity planet) {
        ServerLevel namek = player.f_8924_.m_129880_(NAMEK);
        if (namek == null) {
            player.m_5661_(Component.m_237113_("Planet Namek is unavailable. Verify the Dragon Mine Z dimension is installed.").m_130940_(ChatFormatting.RED), true);
            return;
        }
        var data = player.getPersistentData();
        data.m_128356_(TAG_PREFIX + "PlanetId", planet.getPlanetId());
        data.m_128356_(TAG_PREFIX + "PlanetSeed", planet.getPlanetSeed());
        data.m_128405_(TAG_PREFIX + "PlanetTier", planet.getTier());
        data.m_128405_(TAG_PREFIX + "PlanetPalette", planet.getPalette());
        data.m_128405_(TAG_PREFIX + "PlanetBodyKind", planet.getBodyKind());
        data.m_128347_(TAG_PREFIX + "ReturnX", planet.m_20185_());
        data.m_128347_(TAG_PREFIX + "ReturnY", planet.m_20186_());
        data.m_128347_(TAG_PREFIX + "ReturnZ", planet.m_20189_());
        data.m_128347_(TAG_PREFIX + "ReturnRadius", planet.getVisualRadius());
        BlockPos fallback = namek.m_220360_();
        BlockPos landing = findSafeLanding(namek, new BlockPos(fallback.m_123341_(), namek.m_5736_(), fallback.m_123343_()), fallback);
        data.m_128405_(TAG_PREFIX + "EntryCooldown", 100);
        player.m_8999_(namek, landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5, player.m_146908_(), 0.0F);
        player.m_20334_(0, 0, 0);
        player.f_19789_ = 0;
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        player.m_5661_(Component.m_237113_("You descended onto Planet Namek. This story world cannot be conquered or destroyed.").m_130940_(ChatFormatting.GREEN), false);
    }

    /**
     * Searches rings of radius 0, 4, 8 up to 64 around the preferred column: radius 0 has one
     * sample, radius 4 has 8, and larger rings have 2 × radius, so radius 8 tries 16 angles and
     * the full search checks at most 1089 columns. Each candidate's height comes from the
     * MOTION_BLOCKING_NO_LEAVES heightmap, and the first safe one wins. If none is safe, the
     * fallback column is tried, and if that also fails its x and z are returned at the larger of
     * the heightmap y and the fallback y plus one.
     */
    static BlockPos findSafeLanding(ServerLevel level, BlockPos preferred, BlockPos fallback) {
        for (int radius = 0; radius <= 64; radius += 4) {
            int samples = radius == 0 ? 1 : Math.max(8, radius * 2);
            for (int index = 0; index < samples; index++) {
                double angle = samples == 1 ? 0.0 : Math.PI * 2.0 * index / samples;
                int x = preferred.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
                int z = preferred.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
                BlockPos column = new BlockPos(x, level.m_5736_(), z);
                level.m_46745_(column);
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos feet = new BlockPos(x, y, z);
                if (isSafeLanding(level, feet)) return feet;
            }
        }
        level.m_46745_(fallback);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fallback.m_123341_(), fallback.m_123343_());
        BlockPos spawnFeet = new BlockPos(fallback.m_123341_(), y, fallback.m_123343_());
        return isSafeLanding(level, spawnFeet) ? spawnFeet : new BlockPos(fallback.m_123341_(), Math.max(y, fallback.m_123342_() + 1), fallback.m_123343_());
    }

    /**
     * The feet y must lie strictly between m_141937_() + 1 and m_151558_() - 2, the block below
     * must pass the UP-face test, and both the feet cell and the cell above must pass the shape
     * and fluid checks.
     */
    static boolean isSafeLanding(ServerLevel level, BlockPos feet) {
        return feet.m_123342_() > level.m_141937_() + 1 && feet.m_123342_() < level.m_151558_() - 2
                && level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
                && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                && level.m_6425_(feet).m_76178_() && level.m_6425_(feet.m_7494_()).m_76178_();
    }

    /**
     * Checks the buu_saga quest at index 35; a player without the stats capability counts as not
     * finished.
     */
    public static boolean hasCompletedStory(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getPlayerQuestData().isQuestCompleted(PlayerQuestData.sagaQuestKey("buu_saga", 35)))
                .orElse(false);
    }

    /**
     * Checks the frieza_saga quest at index 16; this one flag gates both leaving Earth and
     * entering the Earth-Moon system from space, and missing stats count as locked.
     */
    public static boolean hasUnlockedSpaceFlight(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getPlayerQuestData().isQuestCompleted(PlayerQuestData.sagaQuestKey("frieza_saga", 16)))
                .orElse(false);
    }

    public static boolean enterSpaceFromEarth(ServerPlayer player) {
        return AtmosphereTravelService.leave(player);
    }

    /**
     * A refusal for disabled policy or locked flight also sets a cooldown of 100, so later calls
     * return at the cooldown check without repeating the message until it clears.
     */
    static boolean completeEarthDeparture(ServerPlayer player) {
        if (player.m_9236_().m_46472_() != Level.f_46428_) return false;
        if (player.getPersistentData().m_128451_(TAG_PREFIX + "EntryCooldown") > 0) return false;
        if (!V095ServerPolicySnapshot.current().deepSpaceEnabled()) {
            player.getPersistentData().m_128405_(TAG_PREFIX + "EntryCooldown", 100);
            player.m_5661_(
                    Component.m_237113_("Deep Space travel is disabled by this server.")
                            .m_130940_(ChatFormatting.RED),
                    true);
            return false;
        }
        if (!hasUnlockedSpaceFlight(player)) {
            player.getPersistentData().m_128405_(TAG_PREFIX + "EntryCooldown", 100);
            player.m_5661_(Component.m_237113_("You must finish the Frieza Saga before flying beyond Earth's atmosphere.").m_130940_(ChatFormatting.RED), true);
            return false;
        }

        ServerLevel space = player.f_8924_.m_129880_(SPACE);
        if (space == null) return false;

        var data = player.getPersistentData();
        data.m_128405_(TAG_PREFIX + "EntryCooldown", 100);
        // landOnEarth later reads HomeX and HomeZ from these tags to bring the player back near
        // where they took off.
        data.m_128359_(TAG_PREFIX + "HomeDimension", Level.f_46428_.m_135782_().toString());
        data.m_128347_(TAG_PREFIX + "HomeX", player.m_20185_());
        data.m_128347_(TAG_PREFIX + "HomeY", player.m_20186_());
        data.m_128347_(TAG_PREFIX + "HomeZ", player.m_20189_());
        // Arrival is at x 119, halfway between Earth at 0 and the Moon at 238, and z 700, which
        // both share, at height 247.
        double spawnY = Math.max(HOME_EARTH_Y, HOME_MOON_Y) + 115;
        player.m_8999_(space, 119, spawnY, 700, player.m_146908_(), 0.0F);

        // Ensure the Earth and Moon bodies are present
        DeepSpaceEvents.ensureHomeSystem(space, true);

        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        player.m_5661_(Component.m_237113_("You broke through the atmosphere and entered Deep Space!").m_130940_(ChatFormatting.AQUA), false);
        return true;
    }

    /**
     * Delegates entirely to CanonicalSolarSystem, the same lookup completeSpaceReturn uses to pin
     * canonical bodies.
     */
    public static boolean isHomeSystem(long planetId) {
        return CanonicalSolarSystem.isCanonical(planetId);
    }

    /**
     * floorMod gives 0 to 8191, the offset shifts this to -4096 to 4095, and multiplying by 2048
     * spaces cells 2048 blocks apart, so a remainder of 4097 yields x 2048. Different xor
     * constants for x and z keep the two axes from moving together, and since ids map onto 8192 ×
     * 8192 cells, two ids can share a cell.
     */
    public static int cellX(long planetId) {
        long mixed = mix64(planetId ^ 0x4F1BBCDCBFA54001L);
        return ((int) Math.floorMod(mixed, 8192L) - 4096) * 2048;
    }

    public static int cellZ(long planetId) {
        long mixed = mix64(planetId ^ 0x94D049BB133111EBL);
        return ((int) Math.floorMod(mixed, 8192L) - 4096) * 2048;
    }

    /**
     * Three xor-shift rounds with two multiplications spread every input bit across the result,
     * and the same id always yields the same value, so a planet's cell is stable between visits.
     */
    public static long mix64(long value) {
        value = (value ^ value >>> 30) * 0xBF58476D1CE4E5B9L;
        value = (value ^ value >>> 27) * 0x94D049BB133111EBL;
        return value ^ value >>> 31;
    }

    /**
     * Non-finite input prints MAX. Otherwise the value is divided by 1000 until it drops below
     * 1000 or the last suffix is reached, then printed with 0, 1 or 2 decimals depending on size:
     * 1234567 becomes 1.234567 and prints 1.23M, and 150000 prints 150K.
     */
    public static String formatPower(double value) {
        if (!Double.isFinite(value)) return "MAX";
        String[] suffix = {"", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp"};
        int index = 0;
        while (Math.abs(value) >= 1000.0 && index < suffix.length - 1) {
            value /= 1000.0;
            index++;
        }
        return new DecimalFormat(value >= 100.0 ? "0" : value >= 10.0 ? "0.0" : "0.00").format(value) + suffix[index];
    }
}
