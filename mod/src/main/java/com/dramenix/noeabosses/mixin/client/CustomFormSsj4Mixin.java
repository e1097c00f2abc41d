/*
 * Replaces the SSJ4 overlay that DMZSkinLayer resolves for a player when that player's active
 * created form uses hair style 4 on a character whose hair the custom-form identity supports. The
 * hook runs at the head of the static resolver and looks up the player's client-side V090Data by
 * UUID. When every check passes, it cancels the original lookup and returns an overlay named
 * "ssj4d" tinted with the design's second body colour at 1.0. Otherwise it returns and the
 * original resolution runs.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.common.stats.StatsData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DMZSkinLayer.class, remap = false)
public abstract class CustomFormSsj4Mixin {
    @Inject(method = "resolveSsj4Overlay",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private static void noeabosses$createdSuperFour(
            StatsData stats,
            CallbackInfoReturnable<DMZSkinLayer.Ssj4Overlay> callback
    ) {
        // Missing stats, player or character leaves the original overlay resolution untouched.
        if (stats == null || stats.getPlayer() == null || stats.getCharacter() == null) return;
        V090Data data = V090ClientState.renderView(stats.getPlayer().m_20148_());
        CustomFormDesign design = CustomFormService.activeDesign(stats.getCharacter(), data);
        // Only hair style 4 triggers the substitute overlay, and only for characters whose hair
        // the visual identity supports.
        if (design == null || design.hairStyle() != 4
                || !CustomFormVisualIdentity.hairSupported(stats.getCharacter())) return;
        callback.setReturnValue(new DMZSkinLayer.Ssj4Overlay("ssj4d", CustomFormService.rgb(design.bodyColor2()), 1.0F));
    }
}
