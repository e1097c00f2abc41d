/*
 * On return from the native aura-layer lookup, walks a fixed priority of fusion composition, Demon
 * God, Enhance Mix, all-race god ki, custom form design and finally Limit Breaker, and the first
 * case that matches replaces the whole layer list. When none matches, DMZ's list is returned
 * unchanged. The spark pass is cancelled outright for Limit Breaker, Demon God, all-race god ki
 * and Enhance Mix when it asks, and otherwise its two lightning lookups are routed through the
 * custom form lightning helper.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.AllRaceGodKiVisuals;
import com.dramenix.noeabosses.client.CustomFormNativeLightning;
import com.dramenix.noeabosses.client.DemonGodVisuals;
import com.dramenix.noeabosses.client.EnhanceMixVisuals;
import com.dramenix.noeabosses.client.FusionCompositionVisuals;
import com.dramenix.noeabosses.client.LimitBreakerVisuals;
import com.dramenix.noeabosses.client.SpiritInfusionClient;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the native aura layers for fusion compositions, Demon God, Enhance
 * Mix, all-race god ki, custom forms and Limit Breaker, and suppresses or
 * recolours the native sparks and lightning for them.
 */
@Mixin(value = AuraRenderer.class, remap = false)
public abstract class LimitBreakerAuraMixin {
    /**
     * The order of the checks below is the precedence: a player who has both a Demon God tier and
     * a custom form design gets the Demon God layers, because that branch returns first.
     */
    @Inject(method = "getAuraLayers", at = @At("RETURN"), cancellable = true, remap = false)
    private static void noeabosses$limitBreakerAura(Player player, StatsData stats, float partialTick,
                                                    CallbackInfoReturnable<List<AuraRenderer.AuraLayer>> cir) {
        // Fusion composition is only tried for client players whose spirit infusion form is zero
        // or below; a null result from auraLayers falls through to the later checks instead of
        // clearing the aura.
        if (player instanceof AbstractClientPlayer client
                && SpiritInfusionClient.form(client) <= 0) {
            List<AuraRenderer.AuraLayer> composed = FusionCompositionVisuals.auraLayers(client);
            if (composed != null) { cir.setReturnValue(composed); return; }
        }

        // Demon God fills slots 0, 1 and 2, and the last value steps down from 0.98 to 0.72 for
        // the outer crown layer; all three colours come from the stats.
        if (DemonGodVisuals.tier(stats) > 0) {
            ArrayList<AuraRenderer.AuraLayer> layers = new ArrayList<>(3);
            layers.add(new AuraRenderer.AuraLayer("kakarot", 0,
                    DemonGodVisuals.innerAura(stats), 0.98F));
            layers.add(new AuraRenderer.AuraLayer("god", 1,
                    DemonGodVisuals.outerAura(stats), 0.92F));
            layers.add(new AuraRenderer.AuraLayer("kakarot", 2,
                    DemonGodVisuals.crownAura(stats), 0.72F));
            cir.setReturnValue(layers);
            return;
        }

        // Enhance Mix uses two layers, with kakarot inside and god outside.
        if (EnhanceMixVisuals.isActive(stats)) {
            ArrayList<AuraRenderer.AuraLayer> layers = new ArrayList<>(2);
            layers.add(new AuraRenderer.AuraLayer("kakarot", 0,
                    EnhanceMixVisuals.innerAura(stats), 0.98F));
            layers.add(new AuraRenderer.AuraLayer("god", 1,
                    EnhanceMixVisuals.outerAura(stats), 0.90F));
            cir.setReturnValue(layers);
            return;
        }

        // Unlike the two branches above, god ki activity is read from the player rather than from
        // the stats, while its colours still take both.
        if (AllRaceGodKiVisuals.isActive(player)) {
            ArrayList<AuraRenderer.AuraLayer> layers = new ArrayList<>(3);
            layers.add(new AuraRenderer.AuraLayer("kakarot", 0,
                    AllRaceGodKiVisuals.innerAura(player, stats), 0.98F));
            layers.add(new AuraRenderer.AuraLayer("god", 1,
                    AllRaceGodKiVisuals.outerAura(player, stats), 0.90F));
            layers.add(new AuraRenderer.AuraLayer("kakarot", 2,
                    AllRaceGodKiVisuals.crownAura(player, stats), 0.68F));
            cir.setReturnValue(layers);
            return;
        }

        // The stored data comes from the client state for this player; when stats are null,
        // activeDesign receives a null character but still gets the stored data.
        V090Data stored = V090ClientState.renderView(player.m_20148_());
        CustomFormDesign custom = CustomFormService.activeDesign(
                stats == null ? null : stats.getCharacter(), stored);
        if (custom != null) {
            // A design with the aura turned off returns an empty list, which hides the aura
            // entirely rather than falling back to the native layers.
            if (!custom.auraEnabled()) {
                cir.setReturnValue(List.of());
                return;
            }

            ArrayList<AuraRenderer.AuraLayer> layers = new ArrayList<>(3);
            // Style mapping: style 0 gives kakarot then god, style 1 gives god then god, and style
            // 2 gives kakarot then kakarot plus a god third ring. Any other style value behaves
            // like 0.
            String primaryType = custom.auraStyle() == 1 ? "god" : "kakarot";
            String secondaryType = custom.auraStyle() == 2 ? "kakarot" : "god";
            layers.add(new AuraRenderer.AuraLayer(primaryType, 0,
                    CustomFormService.rgb(custom.auraColor()), 0.98F));
            layers.add(new AuraRenderer.AuraLayer(secondaryType, 1,
                    CustomFormService.rgb(custom.auraColor2()), 0.88F));
            if (custom.auraStyle() == 2) {
                // Style 2 adds a faint third ring in the primary colour.
                layers.add(new AuraRenderer.AuraLayer("god", 2,
                        CustomFormService.rgb(custom.auraColor()), 0.64F));
            }
            cir.setReturnValue(layers);
            return;
        }

        // When no case matched, the return value is left as DMZ built it.
        if (!LimitBreakerVisuals.isActive(stats)) {
            return;
        }

        // Limit Breaker colours are fixed values that do not depend on stats.
        ArrayList<AuraRenderer.AuraLayer> layers = new ArrayList<>(2);
        layers.add(new AuraRenderer.AuraLayer("kakarot", 0,
                LimitBreakerVisuals.innerAura(), 0.96F));
        layers.add(new AuraRenderer.AuraLayer("god", 1,
                LimitBreakerVisuals.outerAura(), 0.90F));
        cir.setReturnValue(layers);
    }

    @Inject(
            method = "renderSparksImpl",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void noeabosses$replaceCyanSparks(
            Player player,
            Matrix4f projectionMatrix,
            PoseStack poseStack,
            Matrix4f modelMatrix,
            float partialTick,
            boolean firstPerson,
            CallbackInfo ci
    ) {
        // Cancelling at the head skips the whole spark pass, including the lightning redirects
        // below; custom forms are not in this check, so they keep native sparks and their
        // lightning goes through the redirects.
        if (LimitBreakerVisuals.isActive(player) || EnhanceMixVisuals.replacesNativeSparks(player)
                || DemonGodVisuals.tier(player) > 0
                || AllRaceGodKiVisuals.isActive(player)) {
            ci.cancel();
        }
    }

    /**
     * require = 2 demands that exactly two calls to getHasLightnings in renderSparksImpl are
     * matched, or the mixin fails to apply. The handler receives the FormData receiver followed by
     * the target method's own parameters.
     */
    @Redirect(
            method = "renderSparksImpl",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/config/FormConfig$FormData;getHasLightnings()Ljava/lang/Boolean;"
            ),
            require = 2,
            remap = false
    )
    private static Boolean noeabosses$renderCustomFormLightning(
            FormConfig.FormData nativeForm,
            Player player,
            Matrix4f projectionMatrix,
            PoseStack poseStack,
            Matrix4f modelMatrix,
            float partialTick,
            boolean firstPerson
    ) {
        // Lets an active custom form decide whether native lightning is drawn.
        return CustomFormNativeLightning.enabled(nativeForm, player);
    }

    /**
     * The same two-call-site requirement applies to getLightningColor, so both colour lookups in
     * the spark pass are replaced.
     */
    @Redirect(
            method = "renderSparksImpl",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/config/FormConfig$FormData;getLightningColor()Ljava/lang/String;"
            ),
            require = 2,
            remap = false
    )
    private static String noeabosses$colorCustomFormLightning(
            FormConfig.FormData nativeForm,
            Player player,
            Matrix4f projectionMatrix,
            PoseStack poseStack,
            Matrix4f modelMatrix,
            float partialTick,
            boolean firstPerson
    ) {
        // Lets an active custom form choose the native lightning colour.
        return CustomFormNativeLightning.color(nativeForm, player);
    }
}
