/*
 * Rewrites the result of HairStyleResolver.resolve for client players in place. The hair, slot,
 * colour and force flag at both ends of the hair transition are replaced with NoeaHairProjection
 * output. The from end projects the current look, and the to end projects the look of any revert
 * or charge under way. Colours the projection changed are then tinted through the resolver's
 * private helpers, which are reached via shadows. Finally the base colours are published again
 * with the result's own factor.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.NativeHairTintPolicy;
import com.dramenix.noeabosses.client.NoeaHairProjection;
import com.dragonminez.client.render.hair.HairStyleResolver;
import com.dragonminez.client.render.layer.AuraTintTracker;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.client.systems.FormVisualTransition;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.FormTransition;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs the resolved hair through Noea's hair projection, re-applies form and aura tint to
 * changed colours and republishes the base colours.
 */
@Mixin(value = HairStyleResolver.class, remap = false)
public abstract class GammaHairMixin {

    /**
     * These shadows bind to the resolver's private static methods. Their bodies never run.
     */
    @Shadow private static void applyFormTint(float[] rgb, float[] tint, float intensity) { throw new AssertionError(); }
    @Shadow private static void applyAuraTint(float[] rgb, float[] aura, float influence) { throw new AssertionError(); }
    @Shadow private static float[] resolveAuraRgb(Player player,
            com.dragonminez.common.stats.character.Character character) { throw new AssertionError(); }
    @Shadow private static void publishBaseColor(int entityId, long gameTime, float[] base,
            float[] retained, float storedFactor) { throw new AssertionError(); }

    @Inject(method = "resolve", at = @At("RETURN"), require = 1)
    private void noea$projectHair(Player entity,
                                  StatsData stats,
                                  HairStyleResolver.Resolved output,
                                  CallbackInfoReturnable<HairStyleResolver.Resolved> callback) {
        if (!(entity instanceof AbstractClientPlayer player)) return;
        HairStyleResolver.Resolved result = callback.getReturnValue();
        FormTransition.Look currentLook = FormTransition.Look.current(stats.getCharacter());
        FormTransition.Revert revert = FormVisualTransition.revert(stats);
        // A revert takes precedence, and a charge is queried only when there is no revert. With
        // neither, targetLook equals currentLook, so both ends project the same look.
        FormTransition.Charge charge = revert == null ? FormVisualTransition.charge(stats) : null;
        FormTransition.Look targetLook = revert != null ? revert.look() : charge != null ? charge.look() : currentLook;

        NoeaHairProjection.Projection from = NoeaHairProjection.project(player, stats, currentLook,
                result.from, result.fromSlot, result.rgbFrom, result.forceColorFrom);
        NoeaHairProjection.Projection to = NoeaHairProjection.project(player, stats, targetLook,
                result.to, result.toSlot, result.rgbTo, result.forceColorTo);
        result.from = from.hair();
        result.to = to.hair();
        result.fromSlot = from.slot();
        result.toSlot = to.slot();
        result.rgbFrom = from.color();
        result.rgbTo = to.color();
        result.forceColorFrom = from.force();
        result.forceColorTo = to.force();

        FormConfig.FormData tintForm = DMZSkinLayer.resolveTintForm(stats);
        float[] auraColor = resolveAuraRgb(player, stats.getCharacter());
        float auraInfluence = AuraTintTracker.get(player.m_19879_());
        // With no tint form, a null tint colour and zero intensity are passed on to the tint
        // policy.
        float[] tintColor = tintForm == null ? null : tintForm.getRgbTintColor();
        float tintIntensity = tintForm == null ? 0.0F : (float) tintForm.getTintIntensity();
        // Colours the projection left unchanged keep the tint the resolver already gave them. Only
        // replaced colours are tinted here, with the same form tint and aura values for both ends.
        if (from.colorChanged()) {
            NativeHairTintPolicy.apply(result.rgbFrom, tintColor, tintIntensity,
                    auraColor, auraInfluence,
                    GammaHairMixin::applyFormTint, GammaHairMixin::applyAuraTint);
        }
        if (to.colorChanged()) {
            NativeHairTintPolicy.apply(result.rgbTo, tintColor, tintIntensity,
                    auraColor, auraInfluence,
                    GammaHairMixin::applyFormTint, GammaHairMixin::applyAuraTint);
        }
        // The resolver published its colours before this projection, so publish the projected ones.
        publishBaseColor(player.m_19879_(), player.m_9236_().m_46467_(),
                result.rgbFrom, result.rgbTo, result.factor);
    }
}
