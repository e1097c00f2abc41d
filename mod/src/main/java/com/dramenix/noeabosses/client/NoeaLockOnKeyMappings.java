/*
 * Declares the client key for cycling lock-on targets and registers it when Forge fires
 * key-mapping registration on the mod bus. The lock-on controller polls this same static instance
 * every tick.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NoeaLockOnKeyMappings {
    // default key: N
    public static final KeyMapping CYCLE_TARGET = new KeyMapping(
            "key.noeabosses.cycle_lock_target",
            InputConstants.Type.KEYSYM,
            78,
            "key.categories.noeabosses"
    );

    private NoeaLockOnKeyMappings() {
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(CYCLE_TARGET);
    }
}
