/*
 * Listens for DMZ character creation, and for native Majin characters it turns the tail off in the
 * player's status. It then sends a resource sync to the player and to everyone tracking them, so
 * clients show the change.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsData;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides the tail of a newly created native Majin character and syncs the change.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class CharacterCreationDefaults {
    private CharacterCreationDefaults() {
    }

    @SubscribeEvent
    public static void created(DMZEvent.CharacterCreatedEvent event) {
        StatsData stats = event.getStatsData();
        // All other characters keep their default tail visibility.
        if (!FormTailSupport.isNativeMajin(stats.getCharacter())) return;

        stats.getStatus().setTailVisible(false);
        // The sync follows the change so that it carries the hidden-tail state.
        NetworkHandler.sendToTrackingEntityAndSelf(
                new ResourceSyncS2C(event.getPlayer()), event.getPlayer());
    }
}
