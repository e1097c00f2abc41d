/*
 * Runs after the bone visibility update for a player model. When the player renders as Gamma, or
 * is visually recovering from a fusion, it hides the outer skin-layer bones together with the
 * head, wing and tail bones. Recovery only counts when no stats are found or the character does
 * not own its anatomy by CustomFormVisualIdentity's check. For a Sphinxian recovering without
 * Gamma, the tail is shown again afterward.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.util.BoneVisibilityHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

@Mixin(value = BoneVisibilityHandler.class, remap = false)
public abstract class GammaSkinLayerVisibilityMixin {
    @Inject(method = "updateVisibility", at = @At("RETURN"), remap = false)
    private static void noeabosses$hideVanillaOuterSkin(BakedGeoModel model, AbstractClientPlayer player, GeoRenderLayer<?> layer, CallbackInfo ci) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        V090Data state = V090ClientState.renderView(player.m_20148_());
        // Missing stats count as recovering when the fusion flag is set, so the bones are still
        // hidden.
        boolean visuallyRecovering = state.fusionRecovery
                && (data == null || !CustomFormVisualIdentity.ownsAnatomy(data.getCharacter()));
        boolean gammaRender = CustomFormVisualIdentity.gamma(data);
        if (!gammaRender && !visuallyRecovering) return;

        BoneVisibilityHandler.setBonesHidden(model, true, "body_layer",
                "right_arm_layer", "left_arm_layer", "right_leg_layer", "left_leg_layer", "hat_layer",
                "orejas", "boca", "cabeza2", "alas", "cola",
                "tail1", "tail2", "tail3", "tail4", "tail5", "tail6", "tail7", "tail8", "tail9");

        if (!gammaRender
                && visuallyRecovering
                && data != null
                && data.getCharacter() != null
                && ("sphinxian".equalsIgnoreCase(data.getCharacter().getRaceName())
                || "sphinxian".equalsIgnoreCase(state.fusionVisualRace))) {
            // Runs after the blanket hide and undoes it for the tail bone and every bone below it.
            // The Sphinxian check matches either the character's race or the fusion visual race.
            model.getBone("tail").ifPresent(bone -> {
                bone.setChildrenHidden(false);
                BoneVisibilityHandler.setHiddenRecursive(bone, false);
            });
        }
    }
}
