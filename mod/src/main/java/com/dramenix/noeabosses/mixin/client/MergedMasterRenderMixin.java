/*
 * Draws masters that V090ClientState marks as merged as a tinted, see-through hologram. The render
 * type is swapped before the original method runs, and the tint comes from a color method merged
 * into the renderer. Both changes use the same merged check per entity, so a master gets both or
 * neither.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.init.entities.renderer.MasterEntityRenderer;
import com.dragonminez.common.init.entities.MastersEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.Color;

@Mixin(value = MasterEntityRenderer.class, remap = false)
public abstract class MergedMasterRenderMixin<T extends MastersEntity> {
    @Inject(method = "getRenderType(Lcom/dragonminez/common/init/entities/MastersEntity;Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/client/renderer/MultiBufferSource;F)Lnet/minecraft/client/renderer/RenderType;",
            at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void noeabosses$hologramRenderType(final @NotNull T animatable, final ResourceLocation texture, final MultiBufferSource bufferSource, final float partialTick, final @NotNull CallbackInfoReturnable<RenderType> callback) {
        // Setting a return value at HEAD cancels the original method, so the texture is drawn with
        // RenderType.m_110473_; unmerged masters fall through unchanged.
        if (V090ClientState.isMergedMaster(animatable.m_20148_())) {
            callback.setReturnValue(RenderType.m_110473_(texture));
        }
    }

    /**
     * Merged into the renderer as a public method, it supplies the tint: merged masters get a cyan
     * blue at 0.38 alpha, and anything else gets white.
     */
    public @NotNull Color getRenderColor(final @NotNull GeoAnimatable animatable, final float partialTick, final int packedLight) {
        return animatable instanceof MastersEntity entity && V090ClientState.isMergedMaster(entity.m_20148_())
                ? Color.ofRGBA(0.20F, 0.78F, 1.0F, 0.38F)
                : Color.WHITE;
    }
}
