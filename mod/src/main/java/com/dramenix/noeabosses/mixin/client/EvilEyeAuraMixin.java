/*
 * Adjusts two results of DMZ's aura renderer after they are computed. The aura scale is multiplied
 * by the Evil Third Eye scale, and the layer list is replaced or extended from client-side spirit
 * infusion, fusion composition and fusion recovery state. Both hooks run at RETURN and read the
 * original result through the callback. They call setReturnValue only when a case applies, so an
 * unmatched player keeps DMZ's own output, and the layer hook's cases are tried in a fixed order
 * where the first match wins.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.FusionAppearancePolicy;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.EvilEyeClientRender;
import com.dramenix.noeabosses.client.FusionCompositionVisuals;
import com.dramenix.noeabosses.client.SpiritInfusionClient;
import com.dramenix.noeabosses.client.UltraFusionVisuals;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Scales auras with the Evil Third Eye and recolors them for spirit infusion and fusion states. */
@Mixin(value = AuraRenderer.class, remap = false)
public abstract class EvilEyeAuraMixin {

    @Inject(method = "getAuraScale", at = @At("RETURN"), cancellable = true, remap = false)
    private static void noeabosses$scaleAuraWithEye(StatsData stats, float[] modelScale,
                                                     CallbackInfoReturnable<float[]> cir) {
        // Eye state is read only for client players; null stats or any other player keep the
        // original scale.
        if (stats == null || !(stats.getPlayer() instanceof AbstractClientPlayer player)) return;
        float scale = EvilEyeClientRender.scale(player);
        // A scale of 1 or less leaves the original untouched, so the eye only ever enlarges the
        // aura.
        if (scale <= 1f) return;
        float[] out = cir.getReturnValue();
        if (out != null && out.length >= 3) {
            // Builds a new three-entry array instead of writing into the returned one, so any
            // entries past the third are dropped. Example: scale 1.5 on {1, 2, 1} gives {1.5, 3,
            // 1.5}.
            cir.setReturnValue(new float[]{out[0] * scale, out[1] * scale, out[2] * scale});
        }
    }

    @Inject(method = "getAuraLayers", at = @At("RETURN"), cancellable = true, remap = false)
    private static void noeabosses$evilEyeAura(Player raw, StatsData stats, float ticks,
                                                CallbackInfoReturnable<List<AuraRenderer.AuraLayer>> cir) {
        if (!(raw instanceof AbstractClientPlayer player)) return;
        int spiritForm = SpiritInfusionClient.form(player);
        // Spirit infusion outranks every fusion case: any form above zero replaces the aura with
        // two layers and discards DMZ's own.
        if (spiritForm > 0) {
            float opacity = SpiritInfusionClient.auraOpacity(player);
            List<AuraRenderer.AuraLayer> spiritLayers = new ArrayList<>(2);
            if (spiritForm == 2) {
                spiritLayers.add(new AuraRenderer.AuraLayer("god", 0, rgb(0x238BFF), opacity));
                spiritLayers.add(new AuraRenderer.AuraLayer("kakarot", 1, rgb(0xFFD52A), opacity * 0.94f));
            } else if (spiritForm == 3) {
                spiritLayers.add(new AuraRenderer.AuraLayer("god", 0, rgb(0x31D9FF), opacity));
                spiritLayers.add(new AuraRenderer.AuraLayer("kakarot", 1, rgb(0x1236B8), opacity));
            } else {
                // Form 1, and any positive form other than 2 and 3, falls to this pair.
                spiritLayers.add(new AuraRenderer.AuraLayer("god", 0, rgb(0x56C9FF), opacity));
                spiritLayers.add(new AuraRenderer.AuraLayer("kakarot", 1, rgb(0xD9F7FF), opacity * 0.76f));
            }
            cir.setReturnValue(spiritLayers);
            return;
        }
        List<AuraRenderer.AuraLayer> composition = FusionCompositionVisuals.auraLayers(player);
        // A non-null composition list replaces the aura as is; null means no composition applies,
        // so the checks go on.
        if (composition != null) {
            cir.setReturnValue(composition);
            return;
        }
        V090Data data = V090ClientState.renderView(player.m_20148_());
        // Without fusion recovery, DMZ's original layers stand.
        if (!data.fusionRecovery) return;

        List<AuraRenderer.AuraLayer> demigra = cir.getReturnValue();
        // Original layers count only when there is a fusion form level or an active DMZ form;
        // otherwise they are treated as absent.
        boolean hasDemigra = (data.fusionFormLevel > 0
                || (stats != null && stats.getCharacter().hasActiveForm()));

        if (UltraFusionVisuals.active(data)) {
            // A tint of 0 means unset, so the fixed default is used instead.
            int primary = data.ultraAuraPrimaryTint == 0 ? 0x29D8FF : data.ultraAuraPrimaryTint;
            int secondary = data.ultraAuraSecondaryTint == 0 ? 0xFF3FB4 : data.ultraAuraSecondaryTint;
            List<AuraRenderer.AuraLayer> layers = new ArrayList<>((hasDemigra && demigra != null ? demigra.size() : 0) + 4);
            if (hasDemigra && demigra != null) layers.addAll(demigra);
            // Added layers are numbered on from the kept list. With two original layers, base is 2
            // and the four new layers take 2 to 5; with none kept, they take 0 to 3.
            int base = layers.size();
            layers.add(new AuraRenderer.AuraLayer("god", base, rgb(primary), 1.00f));
            layers.add(new AuraRenderer.AuraLayer("kakarot", base + 1, rgb(secondary), 0.96f));
            layers.add(new AuraRenderer.AuraLayer("god", base + 2,
                    rgb(FusionAppearancePolicy.mixRgb(primary, 0xFFFFFF)), 0.72f));
            layers.add(new AuraRenderer.AuraLayer("kakarot", base + 3,
                    rgb(FusionAppearancePolicy.mixRgb(secondary, primary)), 0.58f));
            cir.setReturnValue(layers);
            return;
        }

        // With nothing to keep, two full-strength fusion tint layers become the whole aura.
        if (!hasDemigra || demigra == null || demigra.isEmpty()) {
            List<AuraRenderer.AuraLayer> layers = new ArrayList<>(2);
            layers.add(new AuraRenderer.AuraLayer("kakarot", 0, rgb(data.fusionHairTint), 0.88f));
            layers.add(new AuraRenderer.AuraLayer("god", 1, rgb(data.fusionEyeTint), 0.78f));
            cir.setReturnValue(layers);
            return;
        }

        List<AuraRenderer.AuraLayer> layers = new ArrayList<>(demigra.size() + 2);
        layers.addAll(demigra);
        // Over an existing form aura, the same tints are added at lower opacity: 0.58 and 0.48
        // instead of 0.88 and 0.78.
        layers.add(new AuraRenderer.AuraLayer("kakarot", demigra.size(), rgb(data.fusionHairTint), 0.58f));
        layers.add(new AuraRenderer.AuraLayer("god", demigra.size() + 1, rgb(data.fusionEyeTint), 0.48f));
        cir.setReturnValue(layers);
    }

    /**
     * Unpacks a 0xRRGGBB int into three channel floats from 0 to 1, ignoring bits above the low
     * 24. Example: 0xFF8000 gives {1.0, 128/255 ≈ 0.502, 0.0}.
     */
    private static float[] rgb(int tint) { return new float[]{((tint >>> 16) & 255) / 255.0f, ((tint >>> 8) & 255) / 255.0f, (tint & 255) / 255.0f}; }
}
