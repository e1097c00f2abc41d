/*
 * Applies a reduced gravity factor to server players standing inside a moon region of the planet
 * surface dimension, and scales their fall damage by the same factor. factor decides the
 * multiplier from the config switch, the player's state, the dimension, the region at the player's
 * position and whether that moon is destroyed. update turns that factor into one gravity attribute
 * modifier, and clear removes it. Forge events drive both: every player tick, plus login,
 * dimension change and respawn, re-apply it, while death and logout strip it.
 */
package com.dramenix.noeabosses;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = NoeaBossesMod.MOD_ID)
public final class MoonGravityService {
    /**
     * Fixed id that lets later ticks find, compare and remove the same modifier instead of
     * stacking new ones.
     */
    public static final UUID MODIFIER = UUID.fromString("a4696b09-bbb5-49a6-a468-13a458a22eb0");

    private MoonGravityService() {
    }

    /**
     * Returns 1 (normal gravity) unless every check passes: the feature is enabled, the player
     * passes the three state calls, stands in a moon region on the planet surface, and that moon
     * is not destroyed. The home moon reads its own config value; any other moon uses the
     * generated one.
     */
    public static double factor(ServerPlayer p) {
        if (!V1Config.value(V1Config.MOON_GRAVITY) || !p.m_6084_() || p.m_20159_() || p.m_5833_()
                || !p.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) {
            return 1D;
        }
        PlanetRegionData.Region r = PlanetRegionData.get(p.m_284548_()).at(p.m_20183_());
        // Earth's Moon has its own gravity setting; every other moon uses the generated one
        return r != null && r.moon() && !DeepSpaceSavedData.get(p.m_284548_()).isPlanetDestroyed(r.id()) ? V1Config.value(r.id() == DeepSpaceTravel.HOME_MOON_ID ? V1Config.EARTH_MOON_GRAVITY : V1Config.GENERATED_MOON_GRAVITY) : 1D;
    }

    public static void update(ServerPlayer p) {
        AttributeInstance g = p.m_21051_(ForgeMod.ENTITY_GRAVITY.get());
        if (g == null) return;
        double target = factor(p);
        AttributeModifier current = g.m_22111_(MODIFIER);
        // Leaves the modifier alone when its amount already equals target - 1 within 1e-6, so the
        // attribute is not rebuilt on every tick.
        if (current != null && Math.abs(current.m_22218_() - (target - 1D)) < 0.000001D) return;
        // The old modifier is removed before a new one is added, so only one modifier with this id
        // is ever attached.
        if (current != null) g.m_22120_(MODIFIER);
        // MULTIPLY_TOTAL multiplies by (1 + amount), so an amount of target - 1 gives base ×
        // target; a factor of 0.5 becomes -0.5 and halves gravity. A factor of 1 leaves no
        // modifier at all.
        if (target != 1D) g.m_22118_(new AttributeModifier(MODIFIER, "Noea moon gravity", target - 1D, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    public static void clear(ServerPlayer p) {
        AttributeInstance g = p.m_21051_(ForgeMod.ENTITY_GRAVITY.get());
        if (g != null) g.m_22120_(MODIFIER);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Only the START phase and server-side players are handled, so each player is updated once
        // per tick.
        if (e.phase == TickEvent.Phase.START && e.player instanceof ServerPlayer p) update(p);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) update(p);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) update(p);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) update(p);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent e) {
        // Uses the same factor as gravity, so a factor of 0.5 halves whatever damage multiplier
        // earlier handlers left.
        if (e.getEntity() instanceof ServerPlayer p) e.setDamageMultiplier(e.getDamageMultiplier() * (float) factor(p));
    }
}
