/*
 * Replaces a player's nameplate and tab-list name with the fusion display name while that player
 * is the controller of an active fusion recovery. Both handlers share activeName, and an empty
 * result leaves the event's own name in place.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V090Data;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class FusionClientDisplayNameEvents {

    private FusionClientDisplayNameEvents() {}

    @SubscribeEvent
    public static void name(PlayerEvent.NameFormat event) {
        String name = activeName(event.getEntity());
        if (!name.isEmpty()) event.setDisplayname(Component.m_237113_(name));
    }

    @SubscribeEvent
    public static void tab(PlayerEvent.TabListNameFormat event) {
        String name = activeName(event.getEntity());
        if (!name.isEmpty()) event.setDisplayName(Component.m_237113_(name));
    }

    private static String activeName(Player player) {
        // Returns empty unless the player's level passes this check, so no override happens
        // otherwise.
        if (!player.m_9236_().m_5776_()) return "";
        V090Data data = V090ClientState.renderView(player.m_20148_());
        // Both conditions must hold: recovery is active, and this player's UUID string equals the
        // stored controller UUID. The name is then passed through boundedFusionName.
        return data.fusionRecovery && player.m_20148_().toString().equals(data.fusionControllerUuid)
            ? V090Data.boundedFusionName(data.fusionDisplayName) : "";
    }
}
