package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.world.entity.player.Player;

/** The Glind race and the legacy Demon race it replaces, which share the Glind forms and the Evil Eye. */
public final class GlindRace {
    public static final List<String> IDS = List.of("glind", "demon");

    private GlindRace() {}

    public static boolean includes(String raceName) {
        return raceName != null && IDS.stream().anyMatch(raceName::equalsIgnoreCase);
    }

    public static boolean includes(Player player) {
        if (player == null) return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats != null && stats.getCharacter() != null && includes(stats.getCharacter().getRaceName());
    }
}
