/*
 * Eases a wind push onto the local player's velocity on each client tick while the player is on
 * the planet surface. accept stores a clamped, scaled target and a 30-tick lifetime, and tick
 * blends current toward target and adds it to the motion. A world change or leaving the surface
 * resets all state.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Pushes the local player with the latest wind vector while on the planet surface. */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class PlanetWindClient {
    private static Vec3 target = Vec3.f_82478_, current = Vec3.f_82478_;
    private static Object world; private static int remaining;
    private PlanetWindClient() {}

    public static void accept(float x, float z) {
        if (!Float.isFinite(x) || !Float.isFinite(z)) return;
        world = Minecraft.m_91087_().f_91073_;
        // Clamping to ±2 and then scaling by 0.05 caps the push at 0.1 per axis per tick; an input
        // of 5 becomes 2 and then 0.1.
        target = new Vec3(Math.max(-2f, Math.min(2f, x)), 0, Math.max(-2f, Math.min(2f, z))).m_82490_(0.05D);
        // Without a fresh accept, the target drops to zero after 30 end-phase ticks.
        remaining = 30;
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_(); LocalPlayer p = mc.f_91074_;
        // Recording the new world here lets the next tick in it proceed, while wind stored for an
        // earlier level is discarded.
        if (p == null || mc.f_91073_ != world || !mc.f_91073_.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) { remaining = 0; target = current = Vec3.f_82478_; world = mc.f_91073_; return; }
        if (mc.m_91104_()) return;
        if (--remaining <= 0) target = Vec3.f_82478_;
        if (p.m_7500_() || p.m_5833_() || p.m_20159_() || !p.m_6084_() || !mc.f_91073_.m_45527_(p.m_20183_())
                || FastFlightAuraEvents.isLocalSuperDashActive()) { current = Vec3.f_82478_; return; }
        // Each tick closes 18% of the gap: from 0 toward 0.1, current goes to 0.018 and then
        // 0.0328.
        current = current.m_165921_(target, 0.18D);
        p.m_20256_(p.m_20184_().m_82549_(current));
    }
}
