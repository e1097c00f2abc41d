/*
 * Enlarges a server player's hitbox and eye height to their physical scale, taken from evil-eye
 * state and fusion scale and, during fusion recovery, from the fusion composition. Lowest priority
 * runs it after higher-priority handlers, so it scales the size they left.
 */
package com.dramenix.noeabosses;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class PhysicalPlayerSizeEvents {
    private PhysicalPlayerSizeEvents() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void size(EntityEvent.Size event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof ServerPlayer player)) return;
        V090Data data = V090Data.getOrMigrate(player);
        float scale = EvilEyeScale.physicalScale(
                EyeCoexistence.noeaActive(player, data), data.demonEvilEyeForm, data.fusionScale);
        if (data.fusionRecovery)
            scale = FusionCompositionAuthority.physicalScale(player, scale);
        // Only enlargement applies: a scale of 1.0005, NaN or infinity leaves the event untouched,
        // while 2.0 doubles an eye height of 1.62 to 3.24.
        if (!Float.isFinite(scale) || scale <= 1.001F) return;
        event.setNewSize(PhysicalPlayerScalePolicy.dimensions(event.getNewSize(), scale));
        event.setNewEyeHeight(event.getNewEyeHeight() * scale);
    }
}
