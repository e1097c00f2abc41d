/*
 * Adjusts how DMZ's renderRacePartsForAnchor draws race parts for fusions. The HEAD hook may
 * cancel native parts under the neutral command preset, and it may pin a Cooler fifth-form head
 * bone, which the redirect keeps enabled. The TAIL hook restores that head bone, then calls the
 * same method again reflectively once per secondary contributor race. Before each of these calls
 * it temporarily rewrites the shared Character's race, colours, body type, form, head bone and
 * tail. Thread-local values pass state from HEAD through the redirect to TAIL within one call, and
 * they mark the nested reflective calls as secondary passes. A finally block puts back every field
 * it changed.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.FusionContributorIdentityPolicy;
import com.dramenix.noeabosses.FusionUnifiedFormPolicy;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.FusionCompositionVisuals;
import com.dramenix.noeabosses.client.UltraContributorAnatomyPolicy;
import com.dramenix.noeabosses.client.UltraFusionVisuals;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.render.layer.DMZRacePartsLayer;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;

@Mixin(value = DMZRacePartsLayer.class, remap = false)
public abstract class FusionRacePartsMixin {

    /**
     * True only while the TAIL hook is re-invoking the method for contributor races. Nested calls
     * see it, so they skip the neutral-preset cancel and start no further passes.
     */
    @Unique
    private static final ThreadLocal<Boolean> noeabosses$secondaryPass = ThreadLocal.withInitial(() -> false);
    /**
     * Set by the HEAD hook when horns5 is pinned, read by the redirect, and cleared at TAIL.
     */
    @Unique
    private static final ThreadLocal<Boolean> noeabosses$forceCoolerHead = ThreadLocal.withInitial(() -> false);
    /**
     * Holds the head bone from before the pin. The TAIL hook writes it back and then removes it.
     */
    @Unique
    private static final ThreadLocal<String> noeabosses$restoreCoolerHead = new ThreadLocal<>();
    /**
     * Resolved once when the class loads. If the lookup fails this is null and no contributor
     * parts are ever drawn.
     */
    @Unique
    private static final Method noeabosses$racePartsMethod = noeabosses$findRacePartsMethod();

    /**
     * Skips native race parts for the neutral command preset unless the character owns its
     * anatomy, and pins the Cooler fifth-form head while a Frost Demon fusion recovers.
     */
    @Inject(method = "renderRacePartsForAnchor", at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$suppressNeutralPresetNativeRaceParts(
            PoseStack poseStack,
            AbstractClientPlayer player,
            BakedGeoModel model,
            MultiBufferSource bufferSource,
            StatsData data,
            String boneName,
            float partialTicks,
            int light,
            int overlay,
            float bodyRed,
            float bodyGreen,
            CallbackInfo callback
    ) {
        V090Data fusionRenderState = V090ClientState.renderView(player.m_20148_());
        // During a secondary pass this check is skipped, so contributor parts still render under
        // the neutral preset.
        if (!noeabosses$secondaryPass.get()
                && UltraFusionVisuals.neutralCommandPreset(fusionRenderState)
                && (data == null || !CustomFormVisualIdentity.ownsAnatomy(data.getCharacter()))) {
            callback.cancel();
            return;
        }

        Character character = data == null ? null : data.getCharacter();
        // Both values are reset on every call so nothing set earlier carries into this one. The
        // cancel path above returns before they are ever set.
        noeabosses$forceCoolerHead.set(false);
        noeabosses$restoreCoolerHead.remove();

        // The pin needs every condition to hold: a recovering fusion, the frostdemon race, the
        // evolutionforms group, the fifth form, and "cooler" among the fusion master or Ultra
        // contributor ids. Any null or mismatch leaves the character untouched.
        if (character == null || fusionRenderState == null || !fusionRenderState.fusionRecovery
                || !"frostdemon".equalsIgnoreCase(character.getRaceName())
                || !"evolutionforms".equalsIgnoreCase(character.getActiveFormGroup())
                || !"fifth".equalsIgnoreCase(character.getActiveForm())
                || !noeabosses$containsIdentity(fusionRenderState, "cooler")) return;

        noeabosses$restoreCoolerHead.set(character.getActiveHeadBone());
        character.setActiveHeadBone("horns5");
        noeabosses$forceCoolerHead.set(true);
    }

    /** Keeps the extra head bones enabled while the Cooler fifth-form head is pinned. */
    @Redirect(
            method = "renderRacePartsForAnchor",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;areExtraHeadBonesEnabled()Z"
            ),
            remap = false
    )
    private boolean noeabosses$keepCoolerFifthHead(Character character) {
        // While the head is pinned this returns true whatever the character's own setting is.
        // Otherwise it defers to the character.
        return noeabosses$forceCoolerHead.get() || character.areExtraHeadBonesEnabled();
    }

    @Inject(method = "renderRacePartsForAnchor", at = @At("TAIL"), remap = false)
    private void noeabosses$renderFusionPartnerParts(PoseStack poseStack,
                                                     AbstractClientPlayer entity,
                                                     BakedGeoModel model,
                                                     MultiBufferSource bufferSource,
                                                     StatsData data,
                                                     String boneName,
                                                     float partialTicks,
                                                     int light, int overlay,
                                                     float bodyRed, float bodyGreen,
                                                     CallbackInfo callback) {
        Character character = data == null ? null : data.getCharacter();
        // The restore happens before any early return below, so a pinned head never outlives this
        // call.
        String restoreCoolerHead = noeabosses$restoreCoolerHead.get();
        if (character != null && restoreCoolerHead != null) {
            character.setActiveHeadBone(restoreCoolerHead);
        }
        noeabosses$restoreCoolerHead.remove();
        noeabosses$forceCoolerHead.set(false);
        if (noeabosses$secondaryPass.get()) return;
        if (CustomFormVisualIdentity.gamma(data)) return;
        V090Data fusionState = V090ClientState.renderView(entity.m_20148_());
        if (UltraFusionVisuals.neutralCommandPreset(fusionState)
                && !CustomFormVisualIdentity.ownsAnatomy(character)) return;
        if (character == null) return;

        // A LinkedHashSet drops duplicate races and keeps contributor order. A race equal to the
        // character's own is skipped because the native pass already drew it. For example, a
        // saiyan character with contributors saiyan and namekian renders only namekian here.
        LinkedHashSet<String> secondaryRaces = new LinkedHashSet<>();
        List<String> authoritativeRaces = FusionCompositionVisuals.contributorRaces(entity,
                FusionUnifiedFormPolicy.availableRaces(fusionState));
        for (String race : authoritativeRaces) {
            String normalized = V090Data.normalizeId(race);
            if (!normalized.isEmpty() && !normalized.equalsIgnoreCase(character.getRaceName())) {
                secondaryRaces.add(normalized);
            }
        }
        // Fallback to the single recorded secondary race when no contributor race differs.
        if (secondaryRaces.isEmpty() && fusionState.fusionSecondaryRace != null
                && !fusionState.fusionSecondaryRace.isBlank()
                && !fusionState.fusionSecondaryRace.equalsIgnoreCase(character.getRaceName())) {
            secondaryRaces.add(fusionState.fusionSecondaryRace);
        }
        if (secondaryRaces.isEmpty()) return;

        // This snapshot holds every field the loop rewrites, so the finally block can restore
        // them. activeFormRace is computed once from this original state.
        String originalRace = character.getRaceName();
        String originalGender = character.getGender();
        int originalBodyType = character.getBodyType();
        boolean originalTail = character.isHasSaiyanTail();
        String originalFormGroup = character.getActiveFormGroup();
        String originalForm = character.getActiveForm();
        String activeFormRace = noeabosses$activeFormRace(
                entity, character, fusionState, originalFormGroup, originalForm);
        String originalBodyColor = character.getBodyColor();
        String originalBodyColor2 = character.getBodyColor2();
        String originalBodyColor3 = character.getBodyColor3();
        String originalHeadBone = character.getActiveHeadBone();

        noeabosses$secondaryPass.set(true);
        try {
            for (String secondaryRace : secondaryRaces) {
                // A race that the policy rejects is skipped without any change to the character.
                if (!UltraContributorAnatomyPolicy.renderGenericSecondary(fusionState, secondaryRace)) continue;

                character.setRace(secondaryRace);
                character.setGender(originalGender);

                // These three flags choose both the palette and the contributor form below.
                boolean contributorPerfectCell = "bioandroid".equalsIgnoreCase(secondaryRace)
                        && FusionContributorIdentityPolicy.hasCellContributor(fusionState);
                boolean contributorSuperMajin = "majin".equalsIgnoreCase(secondaryRace)
                        && noeabosses$containsIdentity(fusionState, "buu", "majin");
                boolean contributorFifthFormCooler = "frostdemon".equalsIgnoreCase(secondaryRace)
                        && noeabosses$containsIdentity(fusionState, "cooler");

                // Fixed palettes for these contributors; other races keep the original colours.
                if (contributorPerfectCell) {
                    character.setBodyColor("#4EA64E");
                    character.setBodyColor2("#181818");
                    character.setBodyColor3("#D8B84F");
                } else if (contributorSuperMajin) {
                    character.setBodyColor("#D86AAE");
                    character.setBodyColor2("#A92B7C");
                    character.setBodyColor3("#F1B4D5");
                } else if ("frostdemon".equalsIgnoreCase(secondaryRace)) {
                    character.setBodyColor("#E7E4F4");
                    character.setBodyColor2("#8652A8");
                    character.setBodyColor3("#4C3F73");
                } else if ("namekian".equalsIgnoreCase(secondaryRace)) {
                    character.setBodyColor("#5FAE3A");
                    character.setBodyColor2("#E0B34A");
                    character.setBodyColor3("#C56B42");
                } else {
                    // Writing the original colours back matters because an earlier iteration may
                    // have left a fixed palette in place.
                    character.setBodyColor(originalBodyColor);
                    character.setBodyColor2(originalBodyColor2);
                    character.setBodyColor3(originalBodyColor3);
                }

                // Demon contributors always render with body type 1.
                character.setBodyType("demon".equalsIgnoreCase(secondaryRace) ? 1 : originalBodyType);

                // Keep the active form for the race that owns it; otherwise pick a contributor form.
                if (secondaryRace.equalsIgnoreCase(activeFormRace)) {
                    character.setActiveForm(originalFormGroup, originalForm);
                } else if (contributorPerfectCell) {
                    character.setActiveForm("bioevolution", "perfect");
                } else if (contributorSuperMajin) {
                    character.setActiveForm("mimicforms", "supermajin");
                } else if (contributorFifthFormCooler) {
                    character.setActiveForm("evolutionforms", "fifth");
                } else {
                    character.clearActiveForm();
                }
                if (contributorSuperMajin) {
                    character.setActiveHeadBone("majin2");
                } else if ("frostdemon".equalsIgnoreCase(secondaryRace)) {
                    // Cooler uses horns5, Frieza horns1, and both together when both contribute.
                    boolean frieza = noeabosses$containsIdentity(fusionState, "frieza", "freeza");
                    // If both Cooler and Frieza contribute, this gives "horns5+horns1". Cooler
                    // alone gives "horns5", and everything else, including no identity match,
                    // gives "horns1".
                    character.setActiveHeadBone(contributorFifthFormCooler && frieza
                            ? "horns5+horns1"
                            : contributorFifthFormCooler ? "horns5" : "horns1");
                } else if ("namekian".equalsIgnoreCase(secondaryRace)) {
                    character.setActiveHeadBone("ears1+antennas1");
                } else {
                    character.setActiveHeadBone(originalHeadBone);
                }

                // Only a Saiyan contributor outside Ultra Fusion appearance uses the recorded tail flag.
                character.setHasSaiyanTail(!fusionState.ultraFusionAppearance
                        && "saiyan".equalsIgnoreCase(secondaryRace)
                        && fusionState.fusionSecondarySaiyanTail);

                // Calling invoke on this re-enters renderRacePartsForAnchor together with these
                // hooks. The secondaryPass flag makes that nested TAIL return early instead of
                // recursing.
                if (noeabosses$racePartsMethod != null) {
                    noeabosses$racePartsMethod.invoke(this, poseStack, entity, model,
                            bufferSource, data, boneName, partialTicks, light, overlay,
                            bodyRed, bodyGreen);
                }
            }
        } catch (ReflectiveOperationException ignored) {
            // A failed reflective render skips the contributor parts instead of crashing.
        } finally {
            character.setRace(originalRace);
            character.setGender(originalGender);
            character.setBodyType(originalBodyType);
            character.setBodyColor(originalBodyColor);
            character.setBodyColor2(originalBodyColor2);
            character.setBodyColor3(originalBodyColor3);
            character.setActiveHeadBone(originalHeadBone);
            character.setHasSaiyanTail(originalTail);
            // The form is restored through setActiveForm only when both group and form are
            // non-blank. Otherwise it is cleared.
            if (originalFormGroup != null && !originalFormGroup.isBlank()
                    && originalForm != null && !originalForm.isBlank()) {
                character.setActiveForm(originalFormGroup, originalForm);
            } else {
                character.clearActiveForm();
            }
            // Cleared last so that later top-level calls run their full logic again.
            noeabosses$secondaryPass.set(false);
        }
    }

    @Unique
    private static boolean noeabosses$containsIdentity(V090Data data, String... fragments) {
        // Joins the normalized fusion master id and each normalized Ultra contributor id with
        // commas, then does a substring search for each normalized fragment. A fragment therefore
        // matches inside any id, not only an exact one. A fragment that normalizes to empty never
        // matches.
        if (data == null || fragments == null || fragments.length == 0) return false;

        StringBuilder identities = new StringBuilder(V090Data.normalizeId(data.activeFusionMaster));
        if (data.ultraContributorIds != null && !data.ultraContributorIds.isBlank()) {
            for (String id : data.ultraContributorIds.split(",")) {
                identities.append(',').append(V090Data.normalizeId(id));
            }
        }

        String haystack = identities.toString();
        for (String fragment : fragments) {
            String needle = V090Data.normalizeId(fragment);
            if (!needle.isEmpty() && haystack.contains(needle)) return true;
        }
        return false;
    }

    @Unique
    private static String noeabosses$activeFormRace(
            AbstractClientPlayer entity, Character character, V090Data fusionState,
            String formGroup, String form) {
        // With no active form this returns an empty string, which matches no secondary race.
        if (character == null || formGroup == null || formGroup.isBlank()
                || form == null || form.isBlank()) {
            return "";
        }
        // The current race wins when it defines the form, then the contributor races in order.
        String currentRace = V090Data.normalizeId(character.getRaceName());
        // The character's current race wins when it defines the form. After that the contributor
        // races are tried in order, and the first that defines the form is returned. An empty
        // string means none does.
        if (!currentRace.isBlank() && ConfigManager.getForm(currentRace, formGroup, form) != null) {
            return currentRace;
        }
        for (String race : FusionCompositionVisuals.contributorRaces(
                entity, FusionUnifiedFormPolicy.availableRaces(fusionState))) {
            if (ConfigManager.getForm(race, formGroup, form) != null) return race;
        }
        return "";
    }

    @Unique
    private static Method noeabosses$findRacePartsMethod() {
        try {
            // This parameter list must match the target's signature exactly. Any difference makes
            // the lookup fail and return null.
            Method method = DMZRacePartsLayer.class.getDeclaredMethod(
                    "renderRacePartsForAnchor", PoseStack.class, AbstractClientPlayer.class,
                    BakedGeoModel.class, MultiBufferSource.class, StatsData.class,
                    String.class, float.class, int.class, int.class, float.class, float.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
