// Stand-in for the host mod's character creator opening: a player who joins without a created character gets the race selection screen once the server's stats reach the client
package com.dragonminez.client.events;

import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class CharacterCreatorEvents {
    private static boolean joining;

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        joining = true;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft client = Minecraft.m_91087_();
        if (!joining || event.phase != TickEvent.Phase.END || client.f_91074_ == null || client.f_91080_ != null) return;
        joining = false;
        StatsProvider.get(StatsCapability.INSTANCE, client.f_91074_).ifPresent(stats -> {
            if (!stats.getStatus().isHasCreatedCharacter()) client.m_91152_(new RaceSelectionScreen(stats.getCharacter()));
        });
    }
}
