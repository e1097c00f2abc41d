// Stand-in for the host mod's character creator opening: a player who joins without a created character gets the race selection screen once the server's stats reach the client, at its next tick or, when no tick waits for it, at once
package com.dragonminez.client.events;

import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class CharacterCreatorEvents {
    /** The client whose login waits for its next tick. */
    private static Minecraft joining;
    /** The players whose client has checked for their character. */
    private static final Set<Player> CHECKED = Collections.newSetFromMap(new WeakHashMap<>());

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        joining = Minecraft.m_91087_();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft client = Minecraft.m_91087_();
        if (joining != client || event.phase != TickEvent.Phase.END || client.f_91074_ == null || client.f_91080_ != null) return;
        joining = null;
        check(client);
    }

    /** The server's stats reached a client: one whose login waits for no tick (a player joined to a LAN world) checks at its player's first stats. */
    public static void onStatsSynced() {
        Minecraft client = Minecraft.m_91087_();
        if (joining != client && client.f_91074_ != null && !CHECKED.contains(client.f_91074_) && client.f_91080_ == null) check(client);
    }

    private static void check(Minecraft client) {
        CHECKED.add(client.f_91074_);
        StatsProvider.get(StatsCapability.INSTANCE, client.f_91074_).ifPresent(stats -> {
            if (!stats.getStatus().isHasCreatedCharacter()) client.m_91152_(new RaceSelectionScreen(stats.getCharacter()));
        });
    }
}
