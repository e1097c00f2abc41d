/*
 * Chooses the body geometry that DMZ's player model uses, and in one case its texture, by
 * cancelling the lookup at HEAD with a replacement resource. getModelResource tests its cases in a
 * fixed order: Korin fusion, Demigra tier, buffed demon form, gamma, then the Evil Third Eye with
 * a fat Sphinxian fallback. The first match wins, and when none sets a value, DMZ's own lookup
 * runs unchanged. getTextureResource shares the Korin check with the model hook, so the Korin
 * model and texture always change together. Stats come from StatsCapability and may be null.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.DemigraForms;
import com.dramenix.noeabosses.SphinxianAppearancePolicy;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.EvilEyeClientRender;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.model.DMZPlayerModel;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Picks the body model for Korin fusion, Demigra forms, buffed demon forms,
 * gamma forms, the active Evil Third Eye and fat male Sphinxians.
 */
@Mixin(value = DMZPlayerModel.class, remap = false)
public abstract class EvilEyeDmzModelMixin {

    /**
     * Fixed DMZ geometry paths; which one is returned depends on form, gender and the slim check
     * below.
     */
    private static final ResourceLocation BUFFED =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/hbuffed.geo.json");
    private static final ResourceLocation KORIN_MODEL =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/master/master_karin.geo.json");
    private static final ResourceLocation KORIN_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/master/master_karin.png");
    private static final ResourceLocation BUFFED_SLIM =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/hbuffed_slim.geo.json");
    private static final ResourceLocation BUFFED_FEMALE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/hbuffed_fem.geo.json");
    private static final ResourceLocation HUMAN = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "geo/entity/races/human.geo.json");
    private static final ResourceLocation HUMAN_SLIM = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "geo/entity/races/human_slim.geo.json");
    private static final ResourceLocation DEMON_BUFFED_MALE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/demonbuffed_male.geo.json");
    private static final ResourceLocation DEMON_BUFFED_FEMALE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/demonbuffed_female.geo.json");
    private static final ResourceLocation SPHINXIAN_FAT_MALE = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "geo/entity/races/sphinxian_male_fat_0.geo.json");

    @Inject(method = "getModelResource(Lnet/minecraft/client/player/AbstractClientPlayer;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$evilEyePhysique(AbstractClientPlayer player,
                                             CallbackInfoReturnable<ResourceLocation> cir) {
        // Korin fusion is checked first, so it overrides every form-based model below.
        if (noeabosses$isKorinFusion(player)) {
            cir.setReturnValue(KORIN_MODEL);
            return;
        }
        var optional = StatsProvider.get(StatsCapability.INSTANCE, player);
        var stats = optional.orElse(null);
        // A null character is passed straight to DemigraForms.tier; a tier of 0 or below means no
        // Demigra form.
        int demigraTier = DemigraForms.tier(stats == null ? null : stats.getCharacter());
        if (demigraTier > 0) {
            // Each Demigra tier has its own geometry file.
            cir.setReturnValue(ResourceLocation.fromNamespaceAndPath(
                    "noeabosses", "geo/demigra/" + demigraTier + ".geo.json"));
            return;
        }
        if (noeabosses$isBuffedDemonForm(stats)) {
            // The helper has already proven stats and its character non-null, so this call needs
            // no check of its own.
            String gender = stats.getCharacter().getGender();
            // The gender compares case-insensitively to "female"; any other value, including null,
            // picks the male model.
            cir.setReturnValue("female".equalsIgnoreCase(gender) ? DEMON_BUFFED_FEMALE : DEMON_BUFFED_MALE);
            return;
        }
        if (CustomFormVisualIdentity.gamma(stats)) {
            // A model name containing "slim", in any case, selects the slim human geometry.
            cir.setReturnValue(player.m_108564_().toLowerCase(Locale.ROOT).contains("slim") ? HUMAN_SLIM : HUMAN);
            return;
        }
        // A form of 0 or below means the eye is not active.
        if (EvilEyeClientRender.form(player) <= 0) {
            // Without the eye, only fat male Sphinxians get a different body model.
            if (stats != null && stats.getCharacter() != null) {
                var character = stats.getCharacter();
                if (SphinxianAppearancePolicy.usesFatMaleBody(
                        character.getRaceName(), character.getGender(), CustomFormVisualIdentity.bodyType(character))) {
                    cir.setReturnValue(SPHINXIAN_FAT_MALE);
                }
            }
            // Returning without setting a value lets DMZ's own lookup run.
            return;
        }
        // When stats or the character are missing, the gender is empty and falls to the male
        // branch.
        String gender = stats != null && stats.getCharacter() != null ? stats.getCharacter().getGender() : "";
        if ("female".equalsIgnoreCase(gender)) {
            cir.setReturnValue(BUFFED_FEMALE);
        } else {
            String modelName = player.m_108564_().toLowerCase(Locale.ROOT);
            // Male and unknown genders take the slim variant when m_108564_() contains "slim"; the
            // female branch uses one geometry for both.
            cir.setReturnValue(modelName.contains("slim") ? BUFFED_SLIM : BUFFED);
        }
    }

    @Inject(method = "getTextureResource(Lnet/minecraft/client/player/AbstractClientPlayer;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$korinFusionTexture(AbstractClientPlayer player,
                                               CallbackInfoReturnable<ResourceLocation> cir) {
        // Uses the same check as the model hook, so model and texture stay paired.
        if (noeabosses$isKorinFusion(player)) cir.setReturnValue(KORIN_TEXTURE);
    }

    private static boolean noeabosses$isKorinFusion(AbstractClientPlayer player) {
        V090Data data = V090ClientState.renderView(player.m_20148_());
        var stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // A custom form that owns its anatomy takes precedence, so Korin fusion is then ignored
        // even during fusion recovery.
        if (stats != null && CustomFormVisualIdentity.ownsAnatomy(stats.getCharacter())) return false;
        // Needs both fusion recovery and an active fusion master of exactly "karin"; this
        // comparison is case-sensitive.
        return data.fusionRecovery && "karin".equals(data.activeFusionMaster);
    }

    private static boolean noeabosses$isBuffedDemonForm(StatsData stats) {
        if (stats == null || stats.getCharacter() == null) return false;
        var character = stats.getCharacter();
        // Race and form group must both match, case-insensitively, before the form name is
        // checked.
        if (!"demon".equalsIgnoreCase(character.getRaceName())
                || !"demonforms".equalsIgnoreCase(CustomFormVisualIdentity.group(character))) {
            return false;
        }
        // Only the archdemon and sovereign forms get the buffed demon bodies.
        return "archdemon".equalsIgnoreCase(CustomFormVisualIdentity.form(character))
                || "sovereign".equalsIgnoreCase(CustomFormVisualIdentity.form(character));
    }
}
