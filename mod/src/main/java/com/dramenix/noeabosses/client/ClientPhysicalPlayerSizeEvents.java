/*
 * Enlarges a client player's hitbox and eye height by the scale from EvilEyeClientRender, using
 * PhysicalPlayerScalePolicy for the dimensions.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.PhysicalPlayerScalePolicy;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class ClientPhysicalPlayerSizeEvents {
    private ClientPhysicalPlayerSizeEvents() {
    }

    /**
     * LOWEST priority makes this run after the other size handlers, so it scales their result.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void size(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        float scale = EvilEyeClientRender.scale(player);
        // Only enlarged players get their hitbox and eye height scaled.
        if (!Float.isFinite(scale) || scale <= 1.001F) return;
        event.setNewSize(PhysicalPlayerScalePolicy.dimensions(event.getNewSize(), scale));
        event.setNewEyeHeight(event.getNewEyeHeight() * scale);
    }
}
