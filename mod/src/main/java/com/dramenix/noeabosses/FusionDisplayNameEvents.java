/*
 * Swaps in the stored fusion name on both the chat name and tab-list name events when the player
 * controls an active fusion. Otherwise the event's name is left alone.
 */
package com.dramenix.noeabosses;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Applies active fusion names through Forge's player name events. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class FusionDisplayNameEvents {
    @SubscribeEvent
    public static void name(PlayerEvent.NameFormat event) {
        // Nothing changes when m_5776_ on the entity's level is true; activeName repeats this
        // check for its own callers.
        if (event.getEntity().m_9236_().m_5776_()) return;
        String name = activeName(event.getEntity());
        if (!name.isEmpty()) event.setDisplayname(Component.m_237113_(name));
    }

    @SubscribeEvent
    public static void tab(PlayerEvent.TabListNameFormat event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        String name = activeName(event.getEntity());
        if (!name.isEmpty()) event.setDisplayName(Component.m_237113_(name));
    }

    private static String activeName(Player player) {
        if (player.m_9236_().m_5776_()) return "";
        V090Data data = V090Data.get(player);
        // Only the controller of an active fusion gets the bounded name; an empty result leaves
        // the default name in place.
        return data.fusionRecovery && player.m_20148_().toString().equals(data.fusionControllerUuid)
                ? V090Data.boundedFusionName(data.fusionDisplayName) : "";
    }

    private FusionDisplayNameEvents() {}
}
