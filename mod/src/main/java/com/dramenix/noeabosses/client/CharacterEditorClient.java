/*
 * Holds client state for opening character screens. openInitialCreator sets a pending flag and
 * asks ForgeClientEvents to reopen character creation. The tick handler then waits until a player
 * exists and no screen is open, and shows race selection only if no character has been created.
 * eyesOnly is a static flag set when the eyes editor opens; other screens read it through
 * isEyesOnly and reset it with finishEyesOnly.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.client.events.ForgeClientEvents;
import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class CharacterEditorClient {
    private static boolean eyesOnly;
    private static boolean initialCreatorPending;

    private CharacterEditorClient() {}

    public static void openInitialCreator() {
        eyesOnly = false;
        initialCreatorPending = true;
        ForgeClientEvents.requestCharacterCreationReopen();
    }

    public static void openEyesEditor() {
        Minecraft client = Minecraft.m_91087_();
        // Without a player nothing opens and eyesOnly stays as it was.
        if (client.f_91074_ == null) return;
        // If the stats capability is absent, neither the flag nor the screen is set.
        StatsProvider.get(StatsCapability.INSTANCE, client.f_91074_)
                .ifPresent(data -> {
                    eyesOnly = true;
                    client.m_91152_(new CharacterCustomizationScreen(null, ((StatsData) data).getCharacter()));
                });
    }

    public static boolean isEyesOnly() {
        return eyesOnly;
    }

    public static void finishEyesOnly() {
        eyesOnly = false;
    }

    @SubscribeEvent
    public static void openResetCreatorWhenSynced(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (!initialCreatorPending || event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();
        // Waits while any screen is open, so an open screen is never replaced.
        if (client.f_91074_ == null || client.f_91080_ != null) return;
        StatsProvider.get(StatsCapability.INSTANCE, client.f_91074_)
                .ifPresent(data -> {
                    StatsData stats = (StatsData) data;
                    // When a character already exists, the pending flag stays set and the check
                    // repeats on later ticks.
                    if (stats.getStatus().isHasCreatedCharacter()) return;
                    initialCreatorPending = false;
                    client.m_91152_(new RaceSelectionScreen(stats.getCharacter()));
                });
    }
}
