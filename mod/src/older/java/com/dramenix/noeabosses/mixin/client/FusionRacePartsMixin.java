/*
 * Extends the Dragon Minez race-parts layer so fused characters also show a partner race's parts.
 * The HEAD injection may skip native parts for neutral command presets, and for a fused fifth-form
 * Frost Demon with a Cooler identity it swaps in the horns5 head bone and forces extra head bones
 * on through the redirect. The TAIL injection restores that bone, then for each accepted secondary
 * race mutates the shared Character, calls renderRacePartsForAnchor again by reflection, and
 * restores every field in a finally block. Thread-locals carry state between HEAD, the redirect
 * and TAIL, and mark the nested call.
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
     * True only while TAIL is re-invoking the method; the nested call runs both injections again,
     * and this flag stops HEAD from cancelling it and TAIL from recursing.
     */
    @Unique
    private static final ThreadLocal<Boolean> noeabosses$secondaryPass =
            ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Set by HEAD and read by the redirect within the same call; reset to false at both ends so it
     * never outlives that call.
     */
    @Unique
    private static final ThreadLocal<Boolean> noeabosses$forceCoolerHead =
            ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Head bone that HEAD replaced with horns5, put back and cleared by TAIL; null when nothing
     * was swapped.
     */
    @Unique
    private static final ThreadLocal<String> noeabosses$restoreCoolerHead = new ThreadLocal<>();
    /**
     * Resolved once at class load; if it is null the secondary loop still mutates and restores the
     * character but draws nothing.
     */
    @Unique
    private static final Method noeabosses$racePartsMethod = noeabosses$findRacePartsMethod();

    @Inject(method = "renderRacePartsForAnchor", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void noeabosses$suppressNeutralPresetNativeRaceParts(
            PoseStack pose, AbstractClientPlayer player, BakedGeoModel model,
            MultiBufferSource buffers, StatsData stats, String anchor,
            float partialTick, int light, float alpha, float tintProgress,
            CallbackInfo callback) {
        V090Data data = V090ClientState.renderView(player.m_20148_());
        // Outside the nested pass, a neutral command preset hides native parts unless the
        // character owns its anatomy; null stats counts as not owning it.
        if (!noeabosses$secondaryPass.get()
                && UltraFusionVisuals.neutralCommandPreset(data)
                && (stats == null
                || !CustomFormVisualIdentity.ownsAnatomy(stats.getCharacter()))) {
            callback.cancel();
            return;
        }

        Character character = stats == null ? null : stats.getCharacter();
        // Clear leftovers first so state from an earlier call cannot leak into this one.
        noeabosses$forceCoolerHead.set(Boolean.FALSE);
        noeabosses$restoreCoolerHead.remove();
        // Example: a Frost Demon in evolutionforms/fifth with fusionRecovery set and an identity
        // containing cooler draws horns5 for this call only; names are compared
        // case-insensitively.
        if (character != null && data != null && data.fusionRecovery
                && "frostdemon".equalsIgnoreCase(character.getRaceName())
                && "evolutionforms".equalsIgnoreCase(character.getActiveFormGroup())
                && "fifth".equalsIgnoreCase(character.getActiveForm())
                && noeabosses$containsIdentity(data, "cooler")) {
            // Saved before overwriting so TAIL can put the real bone back.
            noeabosses$restoreCoolerHead.set(character.getActiveHeadBone());
            character.setActiveHeadBone("horns5");
            noeabosses$forceCoolerHead.set(Boolean.TRUE);
        }
    }

    @Redirect(method = "renderRacePartsForAnchor", remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/dragonminez/common/stats/character/Character;"
                            + "areExtraHeadBonesEnabled()Z"))
    private boolean noeabosses$keepCoolerFifthHead(Character character) {
        // True while HEAD's Cooler swap is active so horns5 is drawn; otherwise the character's
        // own setting decides.
        return Boolean.TRUE.equals(noeabosses$forceCoolerHead.get())
                || character.areExtraHeadBonesEnabled();
    }

    @Inject(method = "renderRacePartsForAnchor", at = @At("TAIL"), remap = false)
    private void noeabosses$renderFusionPartnerParts(
            PoseStack pose, AbstractClientPlayer player, BakedGeoModel model,
            MultiBufferSource buffers, StatsData stats, String anchor,
            float partialTick, int light, float alpha, float tintProgress,
            CallbackInfo callback) {
        Character character = stats == null ? null : stats.getCharacter();
        // HEAD's swap is undone first, including on the nested call, so the saved bone comes back
        // even when this call returns early below.
        String restoreCoolerHead = noeabosses$restoreCoolerHead.get();
        if (character != null && restoreCoolerHead != null) {
            character.setActiveHeadBone(restoreCoolerHead);
        }
        noeabosses$restoreCoolerHead.remove();
        noeabosses$forceCoolerHead.set(Boolean.FALSE);

        // The nested call stops here, which keeps the reflective re-entry from recursing.
        if (Boolean.TRUE.equals(noeabosses$secondaryPass.get())) return;
        if (CustomFormVisualIdentity.gamma(stats)) return;
        V090Data data = V090ClientState.renderView(player.m_20148_());
        // Mirrors HEAD's suppression so partner parts never appear where native parts were hidden.
        if (UltraFusionVisuals.neutralCommandPreset(data)
                && !CustomFormVisualIdentity.ownsAnatomy(character)) return;
        if (character == null) return;
        LinkedHashSet<String> secondaryRaces = new LinkedHashSet<>();
        // Contributor races come first: each is normalized, and blanks and the character's own
        // race are dropped; the LinkedHashSet removes duplicates and keeps contributor order.
        List<String> authoritativeRaces = FusionCompositionVisuals.contributorRaces(
                player, FusionUnifiedFormPolicy.availableRaces(data));
        for (String race : authoritativeRaces) {
            String normalized = V090Data.normalizeId(race);
            if (!normalized.isEmpty()
                    && !normalized.equalsIgnoreCase(character.getRaceName())) {
                secondaryRaces.add(normalized);
            }
        }
        // Only when no contributor qualifies is the stored fusionSecondaryRace used, unnormalized,
        // with the same blank and same-race checks.
        if (secondaryRaces.isEmpty()
                && data.fusionSecondaryRace != null
                && !data.fusionSecondaryRace.isBlank()
                && !data.fusionSecondaryRace.equalsIgnoreCase(character.getRaceName())) {
            secondaryRaces.add(data.fusionSecondaryRace);
        }
        if (secondaryRaces.isEmpty()) return;

        // Snapshot every field the loop changes so finally can put the character back as it was.
        String originalRace = character.getRaceName();
        String originalGender = character.getGender();
        int originalBodyType = character.getBodyType();
        boolean originalTail = character.isHasSaiyanTail();
        String originalFormGroup = character.getActiveFormGroup();
        String originalForm = character.getActiveForm();
        // Computed from the real race before any mutation, so each secondary can tell whether the
        // live form belongs to it.
        String activeFormRace = noeabosses$activeFormRace(
                player, character, data, originalFormGroup, originalForm);
        String originalBodyColor = character.getBodyColor();
        String originalBodyColor2 = character.getBodyColor2();
        String originalBodyColor3 = character.getBodyColor3();
        String originalHeadBone = character.getActiveHeadBone();
        // Set before the loop so every nested call sees it.
        noeabosses$secondaryPass.set(Boolean.TRUE);
        try {
            for (String secondary : secondaryRaces) {
                // Races the policy rejects are skipped without touching the character.
                if (!UltraContributorAnatomyPolicy.renderGenericSecondary(data, secondary)) {
                    continue;
                }
                character.setRace(secondary);
                character.setGender(originalGender);
                // Per-race flags: bioandroid needs a Cell contributor, majin needs buu or majin
                // among the identities, frostdemon needs cooler.
                boolean perfectCell = "bioandroid".equalsIgnoreCase(secondary)
                        && FusionContributorIdentityPolicy.hasCellContributor(data);
                boolean superMajin = "majin".equalsIgnoreCase(secondary)
                        && noeabosses$containsIdentity(data, "buu", "majin");
                boolean fifthFormCooler = "frostdemon".equalsIgnoreCase(secondary)
                        && noeabosses$containsIdentity(data, "cooler");
                // Known partner races get fixed three-color palettes; any other race gets the
                // original colors back, undoing what an earlier round set.
                if (perfectCell) {
                    character.setBodyColor("#4EA64E");
                    character.setBodyColor2("#181818");
                    character.setBodyColor3("#D8B84F");
                } else if (superMajin) {
                    character.setBodyColor("#D86AAE");
                    character.setBodyColor2("#A92B7C");
                    character.setBodyColor3("#F1B4D5");
                } else if ("frostdemon".equalsIgnoreCase(secondary)) {
                    character.setBodyColor("#E7E4F4");
                    character.setBodyColor2("#8652A8");
                    character.setBodyColor3("#4C3F73");
                } else if ("namekian".equalsIgnoreCase(secondary)) {
                    character.setBodyColor("#5FAE3A");
                    character.setBodyColor2("#E0B34A");
                    character.setBodyColor3("#C56B42");
                } else {
                    character.setBodyColor(originalBodyColor);
                    character.setBodyColor2(originalBodyColor2);
                    character.setBodyColor3(originalBodyColor3);
                }
                // Body type 1 for demon, the original type otherwise, again undoing earlier
                // rounds.
                character.setBodyType("demon".equalsIgnoreCase(secondary)
                        ? 1 : originalBodyType);
                // The live form wins when it belongs to this race; otherwise Perfect Cell, Super
                // Majin and Cooler partners get their signature form and every other race has its
                // form cleared.
                if (secondary.equalsIgnoreCase(activeFormRace)) {
                    character.setActiveForm(originalFormGroup, originalForm);
                } else if (perfectCell) {
                    character.setActiveForm("bioevolution", "perfect");
                } else if (superMajin) {
                    character.setActiveForm("mimicforms", "supermajin");
                } else if (fifthFormCooler) {
                    character.setActiveForm("evolutionforms", "fifth");
                } else {
                    character.clearActiveForm();
                }
                // Frost Demon heads: horns5 for Cooler, horns5+horns1 when Frieza is also among
                // the identities, horns1 otherwise.
                if (superMajin) {
                    character.setActiveHeadBone("majin2");
                } else if ("frostdemon".equalsIgnoreCase(secondary)) {
                    boolean frieza = noeabosses$containsIdentity(data, "frieza", "freeza");
                    character.setActiveHeadBone(fifthFormCooler && frieza
                            ? "horns5+horns1"
                            : fifthFormCooler ? "horns5" : "horns1");
                } else if ("namekian".equalsIgnoreCase(secondary)) {
                    character.setActiveHeadBone("ears1+antennas1");
                } else {
                    character.setActiveHeadBone(originalHeadBone);
                }
                // The tail shows only for a saiyan partner with fusionSecondarySaiyanTail set and
                // ultraFusionAppearance off.
                character.setHasSaiyanTail(!data.ultraFusionAppearance
                        && "saiyan".equalsIgnoreCase(secondary)
                        && data.fusionSecondarySaiyanTail);
                if (noeabosses$racePartsMethod != null) {
                    // Re-enters the target with the same arguments; the nested call reads the
                    // mutated Character through stats and so draws the partner's parts.
                    noeabosses$racePartsMethod.invoke(this, pose, player, model,
                            buffers, stats, anchor, partialTick, light,
                            alpha, tintProgress);
                }
            }
        } catch (ReflectiveOperationException ignored) {
        } finally {
            character.setRace(originalRace);
            character.setGender(originalGender);
            character.setBodyType(originalBodyType);
            character.setBodyColor(originalBodyColor);
            character.setBodyColor2(originalBodyColor2);
            character.setBodyColor3(originalBodyColor3);
            character.setActiveHeadBone(originalHeadBone);
            character.setHasSaiyanTail(originalTail);
            // A null or blank original form is restored by clearing rather than by passing blanks
            // to setActiveForm.
            if (originalFormGroup == null || originalFormGroup.isBlank()
                    || originalForm == null || originalForm.isBlank()) {
                character.clearActiveForm();
            } else {
                character.setActiveForm(originalFormGroup, originalForm);
            }
            // Cleared last so the next top-level call starts outside the nested pass.
            noeabosses$secondaryPass.set(Boolean.FALSE);
        }
    }

    @Unique
    private static boolean noeabosses$containsIdentity(V090Data data, String... fragments) {
        if (data == null || fragments == null || fragments.length == 0) return false;
        StringBuilder identities = new StringBuilder(
                V090Data.normalizeId(data.activeFusionMaster));
        if (data.ultraContributorIds != null
                && !data.ultraContributorIds.isBlank()) {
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
            AbstractClientPlayer player, Character character, V090Data data,
            String group, String form) {
        if (character == null || group == null || group.isBlank()
                || form == null || form.isBlank()) {
            return "";
        }
        String currentRace = V090Data.normalizeId(character.getRaceName());
        if (!currentRace.isBlank()
                && ConfigManager.getForm(currentRace, group, form) != null) {
            return currentRace;
        }
        for (String race : FusionCompositionVisuals.contributorRaces(
                player, FusionUnifiedFormPolicy.availableRaces(data))) {
            if (ConfigManager.getForm(race, group, form) != null) {
                return race;
            }
        }
        return "";
    }

    @Unique
    private static Method noeabosses$findRacePartsMethod() {
        try {
            Method method = DMZRacePartsLayer.class.getDeclaredMethod(
                    "renderRacePartsForAnchor", PoseStack.class,
                    AbstractClientPlayer.class, BakedGeoModel.class,
                    MultiBufferSource.class, StatsData.class, String.class,
                    float.class, int.class, float.class, float.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
