/*
 * Appends the third-eye face texture to DMZ's gathered body skin layers after DMZ has added its
 * own, so the face goes into the list after them.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.EvilEyeClientRender;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.stats.StatsData;

import java.util.function.BiConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the installed third-eye face as an ordinary DMZ body skin-slot layer. */
@Mixin(value = SkinGathererProvider.class, remap = false)
public abstract class EvilEyeSkinGathererMixin {

    private static final ResourceLocation EYE_FACE = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/entity/evil_third_eye_face.png");
    /**
     * Tint of 1 on each channel; the same array instance is handed to DMZ on every call.
     */
    private static final float[] WHITE = new float[]{1f, 1f, 1f};

    @Inject(method = "gatherBodyLayers", at = @At("RETURN"), remap = false)
    private void noeabosses$addInstalledEyeFace(AbstractClientPlayer player, StatsData stats,
                                                float ticks, BiConsumer<ResourceLocation, float[]> add,
                                                CallbackInfo ci) {
        // Skipped when m_20145_() is true or the eye is inactive; otherwise the layer is added
        // through DMZ's own add callback.
        if (!player.m_20145_() && EvilEyeClientRender.active(player)) add.accept(EYE_FACE, WHITE);
    }
}
