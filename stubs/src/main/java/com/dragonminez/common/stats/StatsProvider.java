// Stand-in for the host mod's stats provider: one StatsData attached to each player, kept while the player lives
package com.dragonminez.common.stats;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class StatsProvider {
    private static final Map<Entity, StatsData> ATTACHED = new WeakHashMap<>();

    private StatsProvider() {
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> get(Capability<T> capability, Entity entity) {
        if (capability != StatsCapability.INSTANCE || !(entity instanceof Player player)) return LazyOptional.empty();
        StatsData data;
        synchronized (ATTACHED) {
            data = ATTACHED.computeIfAbsent(player, attached -> new StatsData(player));
        }
        StatsData attached = data;
        return LazyOptional.of(() -> (T) attached);
    }
}
