/*
 * Keeps a per-player cache of GammaData on the client. accept fills it, mirrors the data onto the
 * matching loaded entity and may open the customizer; get reads it; GammaClientEvents clears it on
 * logout.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.GammaData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class GammaClientPacketHandler {
    private static final Map<UUID, GammaData> CACHE = new ConcurrentHashMap<>();
    private GammaClientPacketHandler() {}

    /**
     * Null ids or data are ignored. A copy is stored. The tag is written to the first loaded
     * entity with that UUID, and the customizer opens only when requested and the id is the local
     * player's.
     */
    public static void accept(UUID playerId, GammaData data, boolean openScreen) {
        if (playerId == null || data == null) return;
        CACHE.put(playerId, data.copy());
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity.m_20148_().equals(playerId)) { entity.getPersistentData().m_128365_("DragonBlockNoeaGamma", data.toTag()); break; }
        }
        if (openScreen && minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(playerId)) {
            minecraft.m_91152_(new GammaCustomizerScreen(data.copy()));
        }
    }

    /**
     * Hands back a copy, so callers can't change the cached entry.
     */
    public static GammaData get(UUID playerId) {
        GammaData data = playerId == null ? null : CACHE.get(playerId);
        return data == null ? null : data.copy();
    }

    public static void clear() { CACHE.clear(); }
}
