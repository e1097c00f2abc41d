/*
 * Turns the sampled planet weather into effects on players who stand on planet surfaces. A level
 * tick keeps the surface level's own weather clear. Each surface player is checked every 20 ticks
 * and matched to the planet region stored under NoeaDeepSpacePlanetId. The region is then sampled
 * for biome and climate, which leads to a water effect, an action-bar warning, a wind packet, a
 * stamina drain or a cold effect.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Applies generated planet weather to players on planet surfaces. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class PlanetClimateEvents {
    private PlanetClimateEvents() {}

    @SubscribeEvent
    public static void world(TickEvent.LevelTickEvent event) {
        // This runs every 20 game ticks at END, so the clear state is renewed long before the 6000
        // duration could run out.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level
                && level.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE) && level.m_46467_() % 20L == 0L)
            // Keep vanilla weather clear on planet surfaces.
            level.m_8606_(6000, 0, false, false);
    }

    @SubscribeEvent
    public static void player(TickEvent.PlayerTickEvent event) {
        // The check is throttled by the player's own tick counter, so different players are
        // checked at different moments.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0 || !player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) return;
        // The region comes from the player's stored planet id, not from position; a missing or
        // unknown id means no effects at all.
        var region = PlanetRegionData.get(player.m_284548_())
                .get(player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId"));
        if (region == null) return;
        // This is checked before the climate switch, so it still applies when climate effects are
        // off. It covers palette 7 non-moon planets only, and only players who pass the water and
        // state checks.
        if (region.palette() == 7 && !region.moon() && V1Config.value(V1Config.TOXIC_WATER) && player.m_6084_()
                && !player.m_7500_() && !player.m_5833_() && player.m_20069_())
            player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0, false, true, true));
        if (!V1Config.value(V1Config.CLIMATE_EFFECTS)) return;
        // The biome is sampled at the player's offset from the region centre, using truncated
        // coordinates: x 105.7 with region x 100 gives 5.
        int biome = PlanetTerrainShape.sample(region.id(), region.seed(), (int) player.m_20185_() - region.x(),
                (int) player.m_20189_() - region.z(), region.moon(), region.palette()).biome();
        var state = PlanetClimate.sample(region.seed(), player.m_9236_().m_46467_(), region.moon(), biome);
        // Weather weaker than 0.4, and players who fail the level's sky check at their block, get
        // nothing.
        if (player.m_7500_() || player.m_5833_() || state.intensity() < 0.4F
                || !player.m_9236_().m_45527_(player.m_20183_())) return;
        // 200 is a multiple of 20, so the notice fires on every tenth check.
        if (player.f_19797_ % 200 == 0)
            // Periodic action-bar notice of the active weather.
            player.m_5661_(Component.m_237113_(switch (state.weather()) {
                case HEAT -> "Heat wave - find shelter";
                case COLD -> "Cold front - visibility falling";
                case DUST -> "Dust storm - strong crosswinds";
                case WIND -> "Strong winds";
                default -> "";
            }), true);
        if (state.weather() == PlanetClimate.Weather.WIND || state.weather() == PlanetClimate.Weather.DUST) {
            // Wind direction is fixed per planet: the low 10 bits of the seed times 0.01 give an
            // angle from 0 to 10.23 radians, e.g. low bits 100 give 1.0.
            double angle = (region.seed() & 1023L) * 0.01D;
            // Strength follows intensity, so gusts rise and fade with the sine cycle.
            double strength = V1Config.value(V1Config.WIND_STRENGTH) * state.intensity();
            DeepSpaceNetwork.wind(player, new PlanetWindPacket(
                    (float) (Math.cos(angle) * strength), (float) (Math.sin(angle) * strength)));
        }
        if (state.weather() == PlanetClimate.Weather.HEAT)
            // Heat drains stamina in proportion to its intensity.
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                var resources = ((StatsData) stats).getResources();
                // Each check drains max stamina × HEAT_DRAIN × intensity: 1000 max, 0.01 drain and
                // 0.5 intensity remove 5 every 20 ticks.
                resources.removeStamina((float) (((StatsData) stats).getMaxStamina()
                        * V1Config.value(V1Config.HEAT_DRAIN) * state.intensity()));
            });
        // Only the strongest part of a cold cycle applies the effect; its 30-tick duration
        // outlasts the 20-tick gap, so it stays on while conditions hold.
        if (state.weather() == PlanetClimate.Weather.COLD && state.intensity() > 0.8F)
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0, false, false, true));
    }
}
