/*
 * Caches, for each server level, the living entities worth sensing: those with positive released
 * power, training dummies, and every player in the level. A rebuild happens at most once per 5
 * ticks, its result is shared by all players' scans, and it also registers live masters with
 * SenseMasterRegistry. The map holds levels as weak keys.
 */
package com.dramenix.noeabosses.sense;

import com.dramenix.noeabosses.entity.TrainingDummyEntity;
import com.dragonminez.common.init.entities.MastersEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class SenseSources {
    private record Cache(long tick, List<LivingEntity> entities) {}

    private static final Map<ServerLevel, Cache> CACHE = new WeakHashMap<>();

    public static List<LivingEntity> loaded(ServerLevel level) {
        long now = level.m_46467_();
        Cache old = CACHE.get(level);
        // Reuse the scan for up to 5 ticks
        if (old != null && now >= old.tick() && now - old.tick() < 5L) return old.entities();
        List<LivingEntity> all = new ArrayList<>();
        for (Entity source : level.m_8583_()) {
            if (!(source instanceof LivingEntity living) || !living.m_6084_()) continue;
            if (living instanceof MastersEntity master) SenseMasterRegistry.get(level).remember(master);
            if (SensePowerResolver.released(living) > 0.0D || living instanceof TrainingDummyEntity) all.add(living);
        }
        // Players are always included, even with zero power; the contains check keeps them from
        // being listed twice.
        for (ServerPlayer player : level.m_6907_()) if (!all.contains(player)) all.add(player);
        // The cached list cannot be modified, so callers copy it, as the stream in SenseService
        // does.
        List<LivingEntity> result = List.copyOf(all);
        CACHE.put(level, new Cache(now, result));
        return result;
    }

    public static void clear() { CACHE.clear(); }

    private SenseSources() {}
}
