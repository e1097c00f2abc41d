/*
 * At the head of dispatchFaceRender, the stats and player are stored in thread-locals, and they
 * are cleared when it returns. The redirects inside that method only receive a Character or the
 * form-transition arguments, so they read the stored values to look up God Ki and created-design
 * colours. Eye colours consult only the created design. Body colours go through primary and
 * secondary, which check the God Ki override first, then the design, and finally DragonMineZ's
 * value. The third and fourth FormVisualTransition.color calls are wrapped so that both the base
 * colour and each form's colour are substituted before blending.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.AllRaceGodKiVisuals;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.client.systems.FormVisualTransition;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Recolours the face render's skin and eyes: the God Ki body colours win when they override the biological body,
 * otherwise the player's active created form design supplies them, falling back to DragonMineZ's own colours.
 */
@Mixin(value = DMZSkinLayer.class, remap = false)
public abstract class AllRaceGodKiSkinMixin {
    /**
     * Per-thread storage lets each render thread see only the stats of the face it is drawing.
     * Outside a dispatchFaceRender call it holds null.
     */
    @Unique
    private final ThreadLocal<StatsData> noeabosses$godKiStats = new ThreadLocal<>();
    @Unique
    private final ThreadLocal<AbstractClientPlayer> noeabosses$skinPlayer = new ThreadLocal<>();

    @Inject(method = "dispatchFaceRender", at = @At("HEAD"), remap = false)
    private void noeabosses$captureGodKiSkin(BakedGeoModel model, PoseStack pose, AbstractClientPlayer player,
            MultiBufferSource buffers, StatsData stats, Character character, String race, boolean custom,
            String customModel, float partialTick, int light, int overlay, float alpha, CallbackInfo callback) {
        // Both values must be set before any redirect in the method body runs, because
        // createdDesign and primary/secondary read them.
        noeabosses$godKiStats.set(stats);
        noeabosses$skinPlayer.set(player);
    }

    @Inject(method = "dispatchFaceRender", at = @At("RETURN"), remap = false)
    private void noeabosses$releaseGodKiSkin(BakedGeoModel model, PoseStack pose, AbstractClientPlayer player,
            MultiBufferSource buffers, StatsData stats, Character character, String race, boolean custom,
            String customModel, float partialTick, int light, int overlay, float alpha, CallbackInfo callback) {
        // If dispatchFaceRender throws, this RETURN injection does not run. The stale values then
        // stay until the next HEAD injection overwrites them.
        noeabosses$godKiStats.remove();
        noeabosses$skinPlayer.remove();
    }

    @Redirect(method = "dispatchFaceRender", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRgbEye1Color()[F"),
            remap = false)
    private float[] noeabosses$createdPrimaryEye(Character character) {
        // A null design means no created form is active, and DragonMineZ's own eye colour is used.
        CustomFormDesign design = createdDesign(character);
        return design == null ? character.getRgbEye1Color() : CustomFormService.rgb(design.eyeColor());
    }

    @Redirect(method = "dispatchFaceRender", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRgbEye2Color()[F"),
            remap = false)
    private float[] noeabosses$createdSecondaryEye(Character character) {
        CustomFormDesign design = createdDesign(character);
        return design == null ? character.getRgbEye2Color() : CustomFormService.rgb(design.eyeColor2());
    }

    @Redirect(method = "dispatchFaceRender", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRgbBodyColor()[F"),
            remap = false)
    private float[] noeabosses$primaryBaseSkin(Character character) {
        // Routing through primary lets a God Ki override or a design colour replace the
        // character's base skin colour in the face render.
        return primary(character.getRgbBodyColor());
    }

    @Redirect(method = "dispatchFaceRender", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRgbBodyColor2()[F"),
            remap = false)
    private float[] noeabosses$secondaryBaseSkin(Character character) {
        return secondary(character.getRgbBodyColor2());
    }

    @Redirect(method = "dispatchFaceRender", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/client/systems/FormVisualTransition;color(Lcom/dragonminez/common/stats/StatsData;[FLjava/util/function/Function;)[F",
            ordinal = 2),
            remap = false, require = 1)
    private float[] noeabosses$primaryFormSkin(StatsData stats, float[] base,
                                               Function<FormConfig.FormData, float[]> channel) {
        // Ordinal 2 is the third color call in dispatchFaceRender. Both the base colour and the
        // per-form channel are passed through primary, so a transition blends between substituted
        // colours rather than between the original ones. With require = 1, applying the mixin
        // fails if the call cannot be found.
        return FormVisualTransition.color(stats, primary(base), form -> primary(channel.apply(form)));
    }

    @Redirect(method = "dispatchFaceRender", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/client/systems/FormVisualTransition;color(Lcom/dragonminez/common/stats/StatsData;[FLjava/util/function/Function;)[F",
            ordinal = 3),
            remap = false, require = 1)
    private float[] noeabosses$secondaryFormSkin(StatsData stats, float[] base,
                                                 Function<FormConfig.FormData, float[]> channel) {
        // Ordinal 3 is the fourth color call. It applies the same wrapping as the primary skin,
        // but with the secondary colour.
        return FormVisualTransition.color(stats, secondary(base), form -> secondary(channel.apply(form)));
    }

    @Unique
    private float[] primary(float[] fallback) {
        // Outside a dispatch, stats is null. The design lookup then gets a null character and
        // returns null, so the fallback is used.
        StatsData stats = noeabosses$godKiStats.get();
        if (AllRaceGodKiVisuals.overridesBiologicalBody(stats)) {
            return AllRaceGodKiVisuals.bodyPrimary(stats);
        }
        // The God Ki check wins over the created design. The design colour is used only when no
        // override applies.
        CustomFormDesign design = createdDesign(stats == null ? null : stats.getCharacter());
        return design == null ? fallback : CustomFormService.rgb(design.bodyColor());
    }

    @Unique
    private float[] secondary(float[] fallback) {
        StatsData stats = noeabosses$godKiStats.get();
        if (AllRaceGodKiVisuals.overridesBiologicalBody(stats)) {
            return AllRaceGodKiVisuals.bodySecondary(stats);
        }
        CustomFormDesign design = createdDesign(stats == null ? null : stats.getCharacter());
        return design == null ? fallback : CustomFormService.rgb(design.bodyColor2());
    }

    @Unique
    private CustomFormDesign createdDesign(Character character) {
        // Both a captured player and a character are needed. Without either, there is no design
        // and the callers fall back to their original colour.
        AbstractClientPlayer player = noeabosses$skinPlayer.get();
        if (player == null || character == null) {
            return null;
        }
        // The client-side V090Data is looked up by the player's m_20148_ value. CustomFormService
        // then picks the design that is active for this character from it.
        V090Data design = V090ClientState.renderView(player.m_20148_());
        return CustomFormService.activeDesign(character, design);
    }
}
