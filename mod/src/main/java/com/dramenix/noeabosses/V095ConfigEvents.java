/*
 * Rebuilds the v0.95 server policy snapshot whenever Forge first loads or later reloads this mod's
 * config. Both mod-bus handlers pass the event to refresh, which ignores every file except
 * noeabosses-v095.toml, so events for the mod's other config files leave the snapshot untouched.
 */
package com.dramenix.noeabosses;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/** Applies only changes to the v0.95 TOML file. */
@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class V095ConfigEvents {
    private static final String FILE_NAME = "noeabosses-v095.toml";

    @SubscribeEvent
    public static void loading(ModConfigEvent.Loading event) {
        refresh(event);
    }

    @SubscribeEvent
    public static void reloading(ModConfigEvent.Reloading event) {
        refresh(event);
    }

    private static void refresh(ModConfigEvent event) {
        if (FILE_NAME.equals(event.getConfig().getFileName())) {
            V095ServerPolicySnapshot.refreshFromConfig();
        }
    }

    private V095ConfigEvents() {
    }
}
