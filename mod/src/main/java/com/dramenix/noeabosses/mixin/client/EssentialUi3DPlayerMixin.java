/*
 * Brackets Essential's UI3DPlayer.doDrawPlayer with preview bookkeeping. The head hook enters
 * PreviewRenderContext and applies hair to the shown player, and the return hook finishes the
 * preview and exits the context. While inside the context, the stats-provider hook can substitute
 * preview stats for that draw.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.EssentialHairCompatibility;
import com.dramenix.noeabosses.client.PreviewRenderContext;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies DragonMineZ hair to Essential's 3D player preview while it draws. */
@Pseudo
@Mixin(targets = "gg.essential.gui.common.UI3DPlayer", remap = false)
public abstract class EssentialUi3DPlayerMixin {
    /**
     * The player that UI3DPlayer is about to draw, passed to the hair compatibility code.
     */
    @Shadow(remap = false)
    public abstract Player getPlayer();

    @Inject(method = "doDrawPlayer", at = @At("HEAD"), remap = false, require = 0)
    private void noeabosses$restoreDragonMineZHair(CallbackInfo callback) {
        PreviewRenderContext.enter();
        // The context is entered before the hair is applied, so any stats lookups made while
        // applying it already count as a preview render.
        EssentialHairCompatibility.applyToPreview(getPlayer());
    }

    @Inject(method = "doDrawPlayer", at = @At("RETURN"), remap = false, require = 0)
    private void noeabosses$finishPreview(CallbackInfo callback) {
        // The preview is finished before the context is left, which reverses the entry order.
        EssentialHairCompatibility.finishPreview();
        PreviewRenderContext.exit();
    }
}
