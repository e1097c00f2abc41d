/*
 * Swaps DragonMineZ hair styles and colors for this mod's forms and fusions by hooking the hair
 * layer's render calls. At the start of each renderHair call it stores the player's stats, V090
 * view and fusion composition in instance fields, and it clears them when the call returns. The
 * form, stack-form, hair-type and base-hair hooks read those fields while the call runs. When a
 * hook picks a projected form color, it sets a flag that is ORed into the hair renderer's boolean
 * argument. The bone hook does not use the stored fields; it fetches its own state.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.FusionAppearancePolicy;
import com.dramenix.noeabosses.FusionCompositionSnapshot;
import com.dramenix.noeabosses.FusionUnifiedFormPolicy;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.AllRaceGodKiVisuals;
import com.dramenix.noeabosses.client.DemonGodVisuals;
import com.dramenix.noeabosses.client.EnhanceMixVisuals;
import com.dramenix.noeabosses.client.FusionCompositionClientState;
import com.dramenix.noeabosses.client.FusionFormHairColorPolicy;
import com.dramenix.noeabosses.client.FusionHairPalette;
import com.dramenix.noeabosses.client.LimitBreakerVisuals;
import com.dramenix.noeabosses.client.UltraFusionVisuals;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.render.layer.DMZHairLayer;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Adjusts the DragonMineZ hair layer: hides hair for Gamma and authored ultra
 * fusion looks, and supplies hair styles and colors for created forms, fusions,
 * mimic forms and god-ki enhancements.
 */
@Mixin(value = DMZHairLayer.class, remap = false)
public abstract class GammaHairMixin {
    /**
     * Per-call render state, filled at the HEAD of renderHair and cleared at RETURN. Outside that
     * window the fields are null, so the renderV090 checks fail and those hooks leave the native
     * result alone.
     */
    @Unique private StatsData noeabosses$renderStats;
    @Unique private AbstractClientPlayer noeabosses$renderPlayer;
    @Unique private V090Data noeabosses$renderV090;
    @Unique private FusionCompositionSnapshot noeabosses$renderComposition;
    /**
     * Set by any color hook that chooses a form-like color, then ORed into the renderer's override
     * argument. It is reset at both ends of renderHair so one player's choice never carries over
     * to the next render.
     */
    @Unique private boolean noeabosses$forceProjectedFormHairColor;

    /**
     * Cancels the hair bone render outright. It fetches stats and the ultra view itself instead of
     * reading the stored fields.
     */
    @Inject(method = "renderForBone(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/player/AbstractClientPlayer;Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/client/renderer/RenderType;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/VertexConsumer;FII)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$hideHair(PoseStack pose, AbstractClientPlayer player, GeoBone bone,
                                     RenderType type, MultiBufferSource buffers, VertexConsumer buffer,
                                     float partialTick, int light, int overlay, CallbackInfo ci) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        V090Data ultra = V090ClientState.renderView(player.m_20148_());
        // && binds tighter than ||, so Gamma always hides hair. Authored ultra-fusion hair hides
        // it only when stats are missing or the character does not own its anatomy.
        // Short-circuiting means ultraUseAuthoredHair is read only after active(ultra) passes.
        if (CustomFormVisualIdentity.gamma(stats)
                || UltraFusionVisuals.active(ultra) && ultra.ultraUseAuthoredHair
                && (stats == null || !CustomFormVisualIdentity.ownsAnatomy(stats.getCharacter()))) {
            ci.cancel();
        }
    }

    /**
     * Checks its cases in a fixed priority order and returns at the first match. The order is
     * created-form design, composed fusion color, Super Saiyan Blue mastery blend, fusion-recovery
     * authored color, plain fusion tint, and mimic skin color. Any other group falls through to
     * the native color.
     */
    @Inject(method = "getRgbForForm", at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$skinColoredMimicHair(com.dragonminez.common.stats.character.Character character,
                                                  String group, String formName,
                                                  CallbackInfoReturnable<float[]> cir) {
        CustomFormDesign created = noeabosses$createdDesign(group, formName);
        if (created != null) {
            noeabosses$forceProjectedFormHairColor = true;
            cir.setReturnValue(CustomFormService.rgb(created.hairColor()));
            return;
        }
        float[] composed = noeabosses$composedHair();
        // The composed color applies only while a form or stack form is active. It is skipped when
        // the server supplies composite hair, so the two sources never compete.
        if (composed != null && !noeabosses$serverCompositeHair() && (character.hasActiveForm() || character.hasActiveStackForm())) {
            noeabosses$forceProjectedFormHairColor = true;
            cir.setReturnValue(composed);
            return;
        }
        if ("godforms".equalsIgnoreCase(group) && "supersaiyanblue".equalsIgnoreCase(formName)) {
            double mastery = character.getFormMasteries().getMastery("godforms", "supersaiyanblue");
            // Mastery is clamped to 0..100 and scaled to 0..1. For example, mastery 50 gives ratio
            // 0.5, and blending 0x36E1FF toward 0x15A9ED gives channels 38, 197 and 246 out of
            // 255.
            float ratio = (float) Math.max(0.0, Math.min(1.0, mastery / 100.0));
            // The blend is returned in every case. The projected-color flag is set only during
            // fusion recovery with an active form.
            if (noeabosses$renderV090 != null && noeabosses$renderV090.fusionRecovery && character.hasActiveForm()) {
                noeabosses$forceProjectedFormHairColor = true;
            }
            cir.setReturnValue(noeabosses$blendRgb(0x36E1FF, 0x15A9ED, ratio));
            return;
        }
        // Looks up the active form's config across the fusion's races. When that config has no
        // authored color, execution continues to the later cases.
        if (noeabosses$renderV090 != null && noeabosses$renderV090.fusionRecovery && character.hasActiveForm()) {
            FormConfig.FormData active = noeabosses$activeFusionForm(character, group, formName);
            float[] rgb = FusionFormHairColorPolicy.authoredRgb(active);
            if (rgb != null) {
                noeabosses$forceProjectedFormHairColor = true;
                cir.setReturnValue(rgb);
                return;
            }
        }
        // Applies only when no form or stack form is active. The packed 0xRRGGBB tint is split
        // into floats, so 0xFF8000 becomes {1.0, about 0.502, 0.0}, and any byte above bit 23 is
        // masked away.
        if (noeabosses$renderV090 != null && noeabosses$renderV090.fusionRecovery && !noeabosses$serverCompositeHair() && !character.hasActiveForm() && !character.hasActiveStackForm()) {
            int color = noeabosses$renderV090.fusionHairTint;
            // A positive fusion form level means the fusion counts as transformed even though the
            // character has no DMZ form, so the form color path is forced.
            if (noeabosses$renderV090.fusionFormLevel > 0) noeabosses$forceProjectedFormHairColor = true;
            cir.setReturnValue(new float[] {
                ((color >>> 16) & 0xFF) / 255.0F,
                ((color >>> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F
            });
            return;
        }
        // Mimic forms take the body color. Every other group returns without setting a value, so
        // the native color stays.
        if (!"mimicforms".equalsIgnoreCase(group)) return;
        cir.setReturnValue(character.getRgbBodyColor());
    }

    /**
     * Blends each channel linearly from start to end and rounds it to an integer before scaling to
     * 0..1. The ratio is clamped again so out-of-range callers still get a color between the two
     * endpoints.
     */
    @Unique
    private static float[] noeabosses$blendRgb(int start, int end, float ratio) {
        float bounded = Math.max(0.0F, Math.min(1.0F, ratio));
        int red = Math.round(((start >>> 16) & 0xFF) + (((end >>> 16) & 0xFF) - ((start >>> 16) & 0xFF)) * bounded);
        int green = Math.round(((start >>> 8) & 0xFF) + (((end >>> 8) & 0xFF) - ((start >>> 8) & 0xFF)) * bounded);
        int blue = Math.round((start & 0xFF) + ((end & 0xFF) - (start & 0xFF)) * bounded);
        return new float[] {red / 255.0F, green / 255.0F, blue / 255.0F};
    }

    /**
     * Picks the hair style for a form. Created designs come first, then fusion-recovery forms,
     * then mimic forms, and everything else keeps the native hair.
     */
    @Inject(method = "getHairForForm", at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$provideMimicHair(com.dragonminez.common.stats.character.Character character,
                                              String group, String formName,
                                              CallbackInfoReturnable<CustomHair> cir) {
        CustomFormDesign created = noeabosses$createdDesign(group, formName);
        if (created != null) {
            // A character whose hair is not supported gets empty hair even when a design exists.
            if (!CustomFormVisualIdentity.hairSupported(character)) {
                cir.setReturnValue(character.emptyHair());
                return;
            }
            // A hair code forced by the active form's config wins over the design's own style, but
            // only if the code parses into a hair.
            if (character.getActiveFormData() != null && character.getActiveFormData().hasHairCodeOverride()) {
                CustomHair authored = HairManager.fromCode(character.getActiveFormData().getForcedHairCode());
                if (authored != null) {
                    cir.setReturnValue(authored.copy());
                    return;
                }
            }
            // Style 4 borrows the native Saiyan SSJ4 hair.
            if (created.hairStyle() == 4) {
                cir.setReturnValue(noeabosses$nativeSsj4Hair(character));
                return;
            }
            // Style 5 uses the active form's hair type when form data exists. Otherwise it reaches
            // the switch, where 5 and any unknown style map to "base".
            String hairType = created.hairStyle() == 5 && character.getActiveFormData() != null ? character.getActiveFormData().getHairType() : switch (created.hairStyle()) {
                case 1 -> "ssj";
                case 2 -> "ssj2";
                case 3 -> "ssj3";
                default -> "base";
            };
            CustomHair selected = noeabosses$hairForType(character, hairType);
            // A null slot falls back to the character's base hair.
            cir.setReturnValue(selected == null ? character.getHairBase().copy() : selected.copy());
            return;
        }
        // During fusion recovery with an active form, the form is looked up across the
        // contributing races. If no config is found, the native hair is kept.
        if (noeabosses$renderV090 != null && noeabosses$renderV090.fusionRecovery && character.hasActiveForm()) {
            FormConfig.FormData active = noeabosses$activeFusionForm(character, group, formName);
            if (active == null) return;
            if (active != null && Boolean.TRUE.equals(active.hasHairCodeOverride())) {
                CustomHair forced = HairManager.fromCode(active.getForcedHairCode());
                if (forced != null) {
                    cir.setReturnValue(forced.copy());
                    return;
                }
            }
            // A form without a defined hair type is drawn with the base style.
            String hairType = active != null && Boolean.TRUE.equals(active.hasDefinedHairType()) ? active.getHairType() : "base";
            cir.setReturnValue(noeabosses$resolveFusionHair(character, hairType));
            return;
        }
        // Extra super majin uses the SSJ3 preset, and every other mimic form uses the SSJ preset.
        if (!"mimicforms".equalsIgnoreCase(group)) return;
        CustomHair hair = "extrasupermajin".equalsIgnoreCase(formName)
                ? HairManager.getPresetHairSSJ3(1, "")
                : HairManager.getPresetHairSSJ(1, "");
        cir.setReturnValue(hair);
    }

    /**
     * While fusion recovery is active, every hair-type lookup goes through the fusion resolver, so
     * base lookups can pick up the fusion palette.
     */
    @Inject(method = "resolveHairType", at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$fusionFrontHair(com.dragonminez.common.stats.character.Character character,
                                            String hairType, CallbackInfoReturnable<CustomHair> cir) {
        if (noeabosses$renderV090 != null && noeabosses$renderV090.fusionRecovery) {
            cir.setReturnValue(noeabosses$resolveFusionHair(character, hairType));
        }
    }

    /**
     * Swaps the base hair that renderHair draws for the fusion-resolved hair while fusion recovery
     * is active.
     */
    @Redirect(method = "renderHair",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getHairBase()Lcom/dragonminez/common/hair/CustomHair;"),
            remap = false)
    private CustomHair noeabosses$fusionBaseHair(com.dragonminez.common.stats.character.Character character) {
        if (noeabosses$renderV090 != null && noeabosses$renderV090.fusionRecovery) {
            // The fusion form level carries the transformation here instead of a DMZ form, so the
            // projected form color is forced.
            if (noeabosses$renderV090.fusionFormLevel > 0 && !character.hasActiveForm() && !character.hasActiveStackForm()) {
                noeabosses$forceProjectedFormHairColor = true;
            }
            return noeabosses$resolveFusionHair(character, "base");
        }
        return character.getHairBase();
    }

    /**
     * Replaces the base hair color with the fusion tint, unless the server supplies composite
     * hair.
     */
    @Redirect(method = "renderHair",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getRgbHairColor()[F"),
            remap = false)
    private float[] noeabosses$fusionBaseHairRgb(com.dragonminez.common.stats.character.Character character) {
        if (noeabosses$renderV090 != null && noeabosses$renderV090.fusionRecovery && !noeabosses$serverCompositeHair()) {
            int color = noeabosses$renderV090.fusionHairTint;
            return new float[] {
                ((color >>> 16) & 0xFF) / 255.0F,
                ((color >>> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F
            };
        }
        return character.getRgbHairColor();
    }

    /**
     * Resolves a hair style and, in one case, paints it with the fusion palette. Painting needs
     * fusion recovery, no server composite, the "base" type (null counts as base), no active form
     * or stack form, and a fusion form level of 0 or less. The palette is applied to the copy, not
     * to the character's stored hair.
     */
    @Unique
    private CustomHair noeabosses$resolveFusionHair(com.dragonminez.common.stats.character.Character character,
                                                    String hairType) {
        CustomHair selected = noeabosses$hairForType(character, hairType);
        CustomHair resolved = selected == null ? character.getHairBase().copy() : selected.copy();
        if (noeabosses$renderV090 != null
                && noeabosses$renderV090.fusionRecovery
                && !noeabosses$serverCompositeHair()
                && "base".equalsIgnoreCase(hairType == null ? "base" : hairType)
                && !character.hasActiveForm()
                && !character.hasActiveStackForm()
                && noeabosses$renderV090.fusionFormLevel <= 0) {
            FusionHairPalette.applyComposition(
                    resolved,
                    noeabosses$renderV090.fusionHairTint,
                    noeabosses$renderV090.fusionHairPrimaryTint,
                    noeabosses$renderV090.fusionHairSecondaryTint,
                    FusionAppearancePolicy.reverseContributorRegions(noeabosses$renderV090.activeFusionType));
        }
        return resolved;
    }

    /**
     * Returns the first form config found, trying the character's own race first and then the
     * fusion's other races, and returns null if none has the form. A blank current race skips the
     * first lookup, and the loop skips the current race so it is not checked twice.
     */
    @Unique
    private FormConfig.FormData noeabosses$activeFusionForm(com.dragonminez.common.stats.character.Character character,
                                                            String group, String formName) {
        String currentRace = V090Data.normalizeId(character.getRaceName());
        if (!currentRace.isBlank()) {
            FormConfig.FormData current = ConfigManager.getForm(currentRace, group, formName);
            if (current != null) return current;
        }
        for (String race : FusionUnifiedFormPolicy.availableRaces(noeabosses$renderV090)) {
            if (race.equalsIgnoreCase(currentRace)) continue;
            FormConfig.FormData inherited = ConfigManager.getForm(race, group, formName);
            if (inherited != null) return inherited;
        }
        return null;
    }

    /**
     * True when the ultra-fusion appearance is on but authored hair is off. The client tint and
     * composition paths check this and step aside.
     */
    @Unique
    private boolean noeabosses$serverCompositeHair() {
        return noeabosses$renderV090 != null
                && noeabosses$renderV090.ultraFusionAppearance
                && !noeabosses$renderV090.ultraUseAuthoredHair;
    }

    /**
     * Maps a hair type name to a hair slot without regard to case. Locale.ROOT keeps lowercasing
     * the same in every locale, and null or unknown types map to base hair.
     */
    @Unique
    private static CustomHair noeabosses$hairForType(com.dragonminez.common.stats.character.Character character,
                                                     String hairType) {
        return switch (hairType == null ? "base" : hairType.toLowerCase(Locale.ROOT)) {
            case "ssj" -> character.getHairSSJ();
            case "ssj2" -> character.getHairSSJ2();
            case "ssj3" -> character.getHairSSJ3();
            default -> character.getHairBase();
        };
    }

    /**
     * Reads the Saiyan SSJ4 form config and uses its forced hair code when one is set and parses.
     * Otherwise it falls back to a copy of base hair.
     */
    @Unique
    private static CustomHair noeabosses$nativeSsj4Hair(com.dragonminez.common.stats.character.Character character) {
        FormConfig.FormData nativeSsj4 = ConfigManager.getForm("saiyan", "supersaiyan", "supersaiyan4");
        if (nativeSsj4 != null && Boolean.TRUE.equals(nativeSsj4.hasHairCodeOverride())) {
            CustomHair forced = HairManager.fromCode(nativeSsj4.getForcedHairCode());
            if (forced != null) return forced.copy();
        }
        return character.getHairBase().copy();
    }

    /**
     * Returns a design only for the "createdforms" group while V090 state is stored. Slot 2 needs
     * tier 2 or higher and its created flag, and slot 1 needs tier 1 or higher and its own flag.
     * For example, at tier 1 "createdform2" gives null.
     */
    @Unique
    private CustomFormDesign noeabosses$createdDesign(String group, String formName) {
        if (!"createdforms".equalsIgnoreCase(group) || noeabosses$renderV090 == null) return null;
        if ("createdform2".equalsIgnoreCase(formName)
                && noeabosses$renderV090.customFormTier >= 2
                && noeabosses$renderV090.customForm2Created) {
            return CustomFormDesign.from(noeabosses$renderV090, 2);
        }
        return "createdform".equalsIgnoreCase(formName)
                && noeabosses$renderV090.customFormTier >= 1
                && noeabosses$renderV090.customFormCreated
                ? CustomFormDesign.from(noeabosses$renderV090, 1)
                : null;
    }

    /**
     * Index 10 is the first boolean in HairRenderer.render's descriptor, counting from PoseStack
     * at 0. The OR can turn the override on but never turns a native true off.
     */
    @ModifyArg(method = "renderHair",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/client/render/hair/HairRenderer;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/dragonminez/common/hair/CustomHair;Lcom/dragonminez/common/hair/CustomHair;FLcom/dragonminez/common/stats/character/Character;Lcom/dragonminez/common/stats/StatsData;Lnet/minecraft/client/player/AbstractClientPlayer;[F[FZZFIIFFF)V"),
            index = 10,
            remap = false)
    private boolean noeabosses$forceContributorFormHairColor(boolean nativeOverride) {
        return nativeOverride || noeabosses$forceProjectedFormHairColor;
    }

    /**
     * Runs before any other hook in the call reads the fields, and resets the flag so each render
     * starts clear.
     */
    @Inject(method = "renderHair", at = @At("HEAD"), remap = false)
    private void noeabosses$captureLimitBreaker(PoseStack pose, AbstractClientPlayer player, MultiBufferSource buffers,
                                                float partialTick, int light, int overlay, CallbackInfo ci) {
        noeabosses$renderStats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        noeabosses$renderPlayer = player;
        noeabosses$renderV090 = V090ClientState.renderView(player.m_20148_());
        noeabosses$renderComposition = FusionCompositionClientState.get(player.m_20148_());
        noeabosses$forceProjectedFormHairColor = false;
    }

    /**
     * If renderHair throws, this is skipped. The next HEAD capture overwrites every field anyway.
     */
    @Inject(method = "renderHair", at = @At("RETURN"), remap = false)
    private void noeabosses$releaseLimitBreaker(PoseStack pose, AbstractClientPlayer player, MultiBufferSource buffers,
                                                float partialTick, int light, int overlay, CallbackInfo ci) {
        noeabosses$renderStats = null;
        noeabosses$renderPlayer = null;
        noeabosses$renderV090 = null;
        noeabosses$renderComposition = null;
        noeabosses$forceProjectedFormHairColor = false;
    }

    /**
     * Runs after the native color is computed and overrides it. The composed fusion color comes
     * first. Then, for the god-ki enhancement group only, the checks run in order: demon god tier,
     * enhance mix, limit breaker, Daima blue, all-race god ki. The first match wins, and with no
     * match the native value stays.
     */
    @Inject(method = "getRgbForStackForm", at = @At("RETURN"), cancellable = true, remap = false)
    private void noeabosses$limitBreakerHair(String group, String formName, float[] fallback,
                                             CallbackInfoReturnable<float[]> cir) {
        float[] composed = noeabosses$composedHair();
        if (composed != null && !noeabosses$serverCompositeHair()) {
            noeabosses$forceProjectedFormHairColor = true;
            cir.setReturnValue(composed);
        } else if ("godkienhancement".equalsIgnoreCase(group) && DemonGodVisuals.tier(noeabosses$renderStats) > 0) cir.setReturnValue(DemonGodVisuals.hair(noeabosses$renderStats));
        else if ("godkienhancement".equalsIgnoreCase(group) && EnhanceMixVisuals.isActive(noeabosses$renderStats)) cir.setReturnValue(EnhanceMixVisuals.hair(noeabosses$renderStats));
        else if ("godkienhancement".equalsIgnoreCase(group) && LimitBreakerVisuals.isActive(noeabosses$renderStats)) cir.setReturnValue(LimitBreakerVisuals.hair());
        else if ("godkienhancement".equalsIgnoreCase(group) && LimitBreakerVisuals.isDaimaBlueActive(noeabosses$renderStats)) cir.setReturnValue(LimitBreakerVisuals.daimaHair());
        else if ("godkienhancement".equalsIgnoreCase(group) && AllRaceGodKiVisuals.isActive(noeabosses$renderPlayer)) cir.setReturnValue(AllRaceGodKiVisuals.hair(noeabosses$renderPlayer, noeabosses$renderStats));
    }

    /**
     * Needs an authoritative snapshot that has an appearance. The color is parsed as hex with an
     * optional leading '#', so "#3366FF" becomes {0.2, 0.4, 1.0}. Blank text, bad digits or a
     * value too large for an int give null.
     */
    @Unique
    private float[] noeabosses$composedHair() {
        if (noeabosses$renderComposition == null || !noeabosses$renderComposition.authoritative()
                || noeabosses$renderComposition.appearance() == null) return null;
        String value = noeabosses$renderComposition.appearance().hairColor();
        if (value == null || value.isBlank()) return null;
        try {
            int color = Integer.parseInt(value.startsWith("#") ? value.substring(1) : value, 16);
            return new float[] {((color >>> 16) & 0xFF) / 255.0F, ((color >>> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F};
        } catch (RuntimeException ignored) {
            return null;
        }
    }

}
