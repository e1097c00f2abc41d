/*
 * Shrinks entities after a candy-conversion packet. accept() records the issued tick and duration
 * per entity id, scale() turns elapsed level time into a render scale, and tick() drops records 40
 * ticks after their duration ends, or all of them when no level is loaded.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CandyConversionS2CPacket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public final class ClientCandyConversionPresentation {
    private static final int WHITE_GLOW_TICKS = 8;
    private static final Map<Integer, State> ACTIVE = new ConcurrentHashMap<>();

    private ClientCandyConversionPresentation() {
    }

    public static void accept(CandyConversionS2CPacket packet) {
        // The duration is floored at WHITE_GLOW_TICKS + 1 = 9, so the divisor (duration - 8) in
        // scale() is at least 1 and never zero.
        ACTIVE.put(packet.entityId(), new State(packet.issuedGameTick(), Math.max(WHITE_GLOW_TICKS + 1, packet.durationTicks())));
    }

    public static float scale(Entity entity, float partialTick) {
        if (entity == null || Minecraft.m_91087_().f_91073_ == null) return 1F;
        State state = ACTIVE.get(entity.m_19879_());
        if (state == null) return 1F;
        double elapsed = Minecraft.m_91087_().f_91073_.m_46467_() - state.startedAt + partialTick;
        if (elapsed <= WHITE_GLOW_TICKS) return 1F;
        float progress = Mth.m_14036_((float) ((elapsed - WHITE_GLOW_TICKS) / (state.duration - WHITE_GLOW_TICKS)), 0F, 1F);
        // Smoothstep easing; for example, progress 0.5 gives eased 0.5 and a scale of 1 + 0.5 *
        // (0.055 - 1) = 0.5275.
        float eased = progress * progress * (3F - 2F * progress);
        return Mth.m_14179_(eased, 1F, 0.055F);
    }

    public static void tick() {
        if (Minecraft.m_91087_().f_91073_ == null) {
            ACTIVE.clear();
            return;
        }
        long now = Minecraft.m_91087_().f_91073_.m_46467_();
        ACTIVE.entrySet().removeIf(entry -> now - entry.getValue().startedAt > entry.getValue().duration + 40L);
    }

    private record State(long startedAt, int duration) {}
}
