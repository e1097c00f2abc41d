/*
 * On each size recalculation for a server player, reads the player's V090Data and builds a scale
 * from the demon evil eye form and the fusion scale. During fusion recovery,
 * FusionCompositionAuthority adjusts that scale. The result then enlarges the new size and eye
 * height.
 */
package com.dramenix.noeabosses;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Applies the player's physical form scale to its size and eye height. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class PhysicalPlayerSizeEvents {

    private PhysicalPlayerSizeEvents() {}

    /**
     * LOWEST priority runs after other handlers, so the scaling applies to whatever size they set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void size(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        V090Data d = V090Data.getOrMigrate(player);
        float scale = EvilEyeScale.physicalScale(d.demonEvilEye, d.demonEvilEyeForm, d.fusionScale);
        if (d.fusionRecovery) {
            scale = FusionCompositionAuthority.physicalScale(player, scale);
        }
        // Only enlargement is applied: scales that are non-finite or at most 1.001 leave the size
        // untouched.
        if (!Float.isFinite(scale) || scale <= 1.001F) return;
        event.setNewSize(PhysicalPlayerScalePolicy.dimensions(event.getNewSize(), scale));
        // Eye height is multiplied directly, so 1.5 at scale 2 becomes 3.
        event.setNewEyeHeight(event.getNewEyeHeight() * scale);
    }
}
