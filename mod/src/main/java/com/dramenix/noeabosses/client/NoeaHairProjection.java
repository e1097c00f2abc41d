/*
 * Works out, for one rendered player, which hair model, style slot and hair colour to draw. It
 * starts from the values the renderer would use natively and overrides them when a created form, a
 * fusion recovery state, a mimic form, a god-form mastery blend, a server fusion composition or a
 * limit-breaker stack calls for it. project builds a throwaway instance whose fields carry the
 * player's stats, V090Data view, composition snapshot and look through the private helpers. Each
 * helper writes its choice into a CallbackInfoReturnable and may also change the slot field or set
 * the force flag. Later steps in project can overwrite earlier ones, and anything left unset falls
 * back to the native inputs.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.FusionCompositionSnapshot;
import com.dramenix.noeabosses.FusionUnifiedFormPolicy;
import com.dramenix.noeabosses.GodKiVariantLedger;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.client.render.HelmetFormLook;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.hair.HairStyleSlot;
import com.dragonminez.common.stats.FormTransition;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class NoeaHairProjection {
    /**
     * Per-call state: project creates a new instance for every call, so these fields are never
     * shared between players or frames.
     */
    private StatsData noeabosses$renderStats;

    private AbstractClientPlayer noeabosses$renderPlayer;

    private V090Data noeabosses$renderV090;

    private FusionCompositionSnapshot noeabosses$renderComposition;

    /**
     * Set by any colour step whose colour must be drawn even when the native path would not force
     * it; project ORs it into Projection.force.
     */
    private boolean noeabosses$forceProjectedFormHairColor;

    private FormTransition.Look noea$look;

    /**
     * Starts as the native slot and is replaced whenever a helper picks a hair type, so the
     * returned slot follows whichever hair was chosen last.
     */
    private HairStyleSlot noea$slot;

    /**
     * colorChanged is true only when some step supplied a colour; in that case color is a clone of
     * that colour, otherwise it is the native array itself.
     */
    public record Projection(CustomHair hair, HairStyleSlot slot, float[] color, boolean force,
            boolean colorChanged) {
    }

    public static Projection project(AbstractClientPlayer player, StatsData stats,
            FormTransition.Look look,
            CustomHair nativeHair, HairStyleSlot nativeSlot, float[] nativeColor, boolean nativeForce) {
        NoeaHairProjection policy = new NoeaHairProjection();
        policy.noeabosses$renderStats = stats;
        policy.noeabosses$renderPlayer = player;
        policy.noeabosses$renderV090 = V090ClientState.renderView(player.m_20148_());
        policy.noeabosses$renderComposition = FusionCompositionClientState.get(player.m_20148_());
        policy.noea$look = look;
        policy.noea$slot = nativeSlot;
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        // The two callbacks serve only as result holders for the helpers; a null return value
        // means no step claimed hair or colour.
        CallbackInfoReturnable<CustomHair> hair = new CallbackInfoReturnable<>("noeaHair", true);
        CallbackInfoReturnable<float[]> color = new CallbackInfoReturnable<>("noeaColor", true);
        com.dragonminez.common.config.FormConfig.FormData stack = look.stackData();
        // The stack form owns the hair when it defines a hair code override or a hair type; in
        // that case the mimic and base fusion hair steps are skipped.
        boolean stackOwnsHair = stack != null && (Boolean.TRUE.equals(stack.hasHairCodeOverride())
                || Boolean.TRUE.equals(stack.hasDefinedHairType()));
        // Under fusion recovery, a stack that defines only a hair type gets that type's hair from
        // the fusion-aware style set; with a code override nothing is set here, so the native hair
        // stays.
        if (stackOwnsHair
                && !Boolean.TRUE.equals(stack.hasHairCodeOverride())
                && policy.noeabosses$renderV090 != null
                && policy.noeabosses$renderV090.fusionRecovery) {
            policy.noea$slot = slot(stack.getHairType());
            hair.setReturnValue(policy.noeabosses$hairForType(character, stack.getHairType()));
        }
        if (!stackOwnsHair) {
            policy.noeabosses$provideMimicHair(character, look.formGroup(), look.form(), hair);
        }
        // With no form active under fusion recovery, base fusion hair replaces whatever the mimic
        // step chose, and the slot resets to BASE.
        if (!stackOwnsHair
                && !look.hasForm()
                && policy.noeabosses$renderV090 != null
                && policy.noeabosses$renderV090.fusionRecovery) {
            policy.noea$slot = HairStyleSlot.BASE;
            hair.setReturnValue(policy.noeabosses$resolveFusionHair(character, "base"));
        }
        // Colour sources are tried in this order: created form, server composition, blue mastery
        // blend, fusion authored colour, fusion tint, then mimic body colour; the first that
        // applies wins.
        policy.noeabosses$skinColoredMimicHair(character, look.formGroup(), look.form(), color);
        // A stack colour from HelmetFormLook only replaces a colour an earlier step already set;
        // if nothing was set, the native colour stays unless the limit-breaker step supplies one.
        if (look.hasStack() && stack != null && color.getReturnValue() != null) {
            float[] stackRgb = HelmetFormLook.hair(player).apply(stack);
            if (stackRgb != null) {
                color.setReturnValue(stackRgb);
            }
        }
        // Runs last, so a composed or god-ki colour it sets wins over every earlier colour.
        if (look.hasStack()) {
            policy.noeabosses$limitBreakerHair(
                    look.stackGroup(),
                    look.stack(),
                    color.getReturnValue() == null ? nativeColor : color.getReturnValue(),
                    color);
        }

        // A null hair or colour falls back to the native value; force stays on whenever the native
        // path already forced it.
        return new Projection(
                hair.getReturnValue() == null ? nativeHair : hair.getReturnValue(),
                policy.noea$slot,
                color.getReturnValue() == null ? nativeColor : color.getReturnValue().clone(),
                nativeForce || policy.noeabosses$forceProjectedFormHairColor,
                color.getReturnValue() != null);
    }

    /**
     * Tries colour sources in a fixed priority and returns after the first that applies; only
     * mimic forms reach the final step, which uses the character's body colour.
     */
    private void noeabosses$skinColoredMimicHair(com.dragonminez.common.stats.character.Character character,
            String group,
            String formName, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<float[]> cir) {
        CustomFormDesign created = noeabosses$createdDesign(group, formName);
        if (created != null) {
            this.noeabosses$forceProjectedFormHairColor = true;
            cir.setReturnValue(CustomFormService.rgb(created.hairColor()));
            return;
        }
        // A server composition colour only counts while a form or stack is shown, and it is
        // ignored when the server composites hair itself.
        float[] composed = this.noeabosses$composedHair();
        if (composed != null && !this.noeabosses$serverCompositeHair()
                && (this.noea$look.hasForm() || this.noea$look.hasStack())) {
            this.noeabosses$forceProjectedFormHairColor = true;
            cir.setReturnValue(composed);
            return;
        }
        if ("godforms".equalsIgnoreCase(group) && "supersaiyanblue".equalsIgnoreCase(formName)) {
            // Mastery is read as a percentage: 50 gives a ratio of 0.5, and values below 0 or
            // above 100 clamp to 0 or 1, so the blend never leaves its two endpoints.
            double mastery = character.getFormMasteries().getMastery("godforms", "supersaiyanblue");
            float ratio = (float) Math.max(0.0, Math.min(1.0, mastery / 100.0));
            // Only the fusion-recovery case forces this colour; otherwise the blend is returned
            // without force.
            if (this.noeabosses$renderV090 != null
                    && this.noeabosses$renderV090.fusionRecovery
                    && this.noea$look.hasForm()) {
                this.noeabosses$forceProjectedFormHairColor = true;
            }
            cir.setReturnValue(
                    noeabosses$blendRgb(0x36E1FF, 0x15A9ED, ratio));
            return;
        }
        if (this.noeabosses$renderV090 != null
                && this.noeabosses$renderV090.fusionRecovery
                && this.noea$look.hasForm()) {
            // Fusion forms look up form config by race, possibly taken from another available
            // race, and use its authored colour when it has one.
            com.dragonminez.common.config.FormConfig.FormData active = noeabosses$activeFusionForm(character, group, formName);
            float[] rgb = FusionFormHairColorPolicy.authoredRgb(active);
            if (rgb != null) {
                this.noeabosses$forceProjectedFormHairColor = true;
                cir.setReturnValue(rgb);
                return;
            }
        }
        // With no form and no stack under fusion recovery, the packed fusion tint is unpacked byte
        // by byte; for example, 0x112233 gives 17/255, 34/255 and 51/255. Force is only set once
        // fusionFormLevel is above zero.
        if (this.noeabosses$renderV090 != null
                && this.noeabosses$renderV090.fusionRecovery
                && !this.noeabosses$serverCompositeHair()
                && !this.noea$look.hasForm()
                && !this.noea$look.hasStack()) {
            int color = this.noeabosses$renderV090.fusionHairTint;
            if (this.noeabosses$renderV090.fusionFormLevel > 0) {
                this.noeabosses$forceProjectedFormHairColor = true;
            }
            cir.setReturnValue(new float[] { ((color >>> 16) & 255) / 255.0f,
                    ((color >>> 8) & 255) / 255.0f, (color & 255) / 255.0f });
            return;
        }
        if ("mimicforms".equalsIgnoreCase(group)) {
            cir.setReturnValue(character.getRgbBodyColor());
        }
    }

    /**
     * Blends two packed RGB ints channel by channel, with the ratio clamped to 0..1 and each
     * channel rounded. For example, start 0x000000, end 0xFFFFFF and ratio 0.5 give 127.5, rounded
     * to 128, about 0.502 per channel. When start equals end, it simply converts one packed colour
     * to floats.
     */
    private static float[] noeabosses$blendRgb(int start, int end, float ratio) {
        float bounded = Math.max(0.0f, Math.min(1.0f, ratio));
        int red = Math.round(((start >>> 16) & 255)
                + (((end >>> 16) & 255) - ((start >>> 16) & 255)) * bounded);
        int green = Math.round(((start >>> 8) & 255)
                + (((end >>> 8) & 255) - ((start >>> 8) & 255)) * bounded);
        int blue = Math.round((start & 255)
                + ((end & 255) - (start & 255)) * bounded);
        return new float[] { red / 255.0f, green / 255.0f, blue / 255.0f };
    }

    /**
     * Picks hair and slot for created forms, fusion-recovery forms and mimic forms; for any other
     * group it leaves cir unset, so the native hair remains.
     */
    private void noeabosses$provideMimicHair(com.dragonminez.common.stats.character.Character character, String group,
            String formName, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<CustomHair> cir) {
        CustomFormDesign created = noeabosses$createdDesign(group, formName);
        if (created != null) {
            // A character whose hair is not supported for created forms gets empty hair rather
            // than any styled hair.
            if (!CustomFormVisualIdentity.hairSupported(character)) {
                cir.setReturnValue(character.emptyHair());
                return;
            }
            com.dragonminez.common.config.FormConfig.FormData requested = this.noea$look.formData();
            // A form config hair code override beats the created design's style. If the code does
            // not decode, the style choice below is used, although the slot has already moved to
            // the requested hair type.
            if (requested != null && Boolean.TRUE.equals(requested.hasHairCodeOverride())) {
                this.noea$slot = slot(requested.getHairType());
                CustomHair authored = com.dragonminez.common.hair.HairCodec
                        .fromCode(requested.getForcedHairCode());
                if (authored != null) {
                    cir.setReturnValue(authored.copy());
                    return;
                }
            }
            // Style 4 uses the native Saiyan supersaiyan4 config hair instead of mapping to a hair
            // type.
            if (created.hairStyle() == 4) {
                this.noea$slot = HairStyleSlot.SSJ4;
                cir.setReturnValue(noeabosses$nativeSsj4Hair(character));
                return;
            }
            // Style codes map 1 to ssj, 2 to ssj2 and 3 to ssj3. Style 5 reuses the requested
            // form's hair type when form data exists, and any other value, including 5 without
            // form data, falls back to base.
            String hairType = created.hairStyle() == 5 && requested != null ? requested.getHairType()
                    : switch (created.hairStyle()) {
                        case 1 -> "ssj";
                        case 2 -> "ssj2";
                        case 3 -> "ssj3";
                        default -> "base";
                    };
            this.noea$slot = slot(hairType);
            CustomHair selected = noeabosses$hairForType(character, hairType);
            // A missing style for that type falls back to a copy of the base style; the value set
            // here is always a copy, never the character's stored instance.
            cir.setReturnValue(selected == null
                    ? character.getHairStyle(HairStyleSlot.BASE).copy()
                    : selected.copy());
            return;
        }
        if (this.noeabosses$renderV090 != null
                && this.noeabosses$renderV090.fusionRecovery
                && this.noea$look.hasForm()) {
            com.dragonminez.common.config.FormConfig.FormData active = noeabosses$activeFusionForm(character, group, formName);
            // When no available race has matching config, hair and slot stay untouched.
            if (active == null) {
                return;
            }
            this.noea$slot = slot(active.getHairType());
            if (active != null && Boolean.TRUE.equals(active.hasHairCodeOverride())) {
                CustomHair forced = com.dragonminez.common.hair.HairCodec.fromCode(active.getForcedHairCode());
                if (forced != null) {
                    cir.setReturnValue(forced.copy());
                    return;
                }
            }
            // Without a defined hair type, the fusion form falls back to base hair.
            String hairType = active != null && Boolean.TRUE.equals(active.hasDefinedHairType())
                    ? active.getHairType()
                    : "base";
            cir.setReturnValue(noeabosses$resolveFusionHair(character, hairType));
            return;
        }
        if (!"mimicforms".equalsIgnoreCase(group)) {
            return;
        }
        // Mimic forms use preset 1's SSJ3 hair for extrasupermajin and preset 1's SSJ hair
        // otherwise, with the slot set to match.
        CustomHair hair = "extrasupermajin".equalsIgnoreCase(formName)
                ? HairManager.getPresetStyle(1, HairStyleSlot.SSJ3)
                : HairManager.getPresetStyle(1, HairStyleSlot.SSJ);
        this.noea$slot = "extrasupermajin".equalsIgnoreCase(formName)
                ? HairStyleSlot.SSJ3
                : HairStyleSlot.SSJ;
        cir.setReturnValue(hair);
    }

    /**
     * Resolves hair for a type from the fusion-aware style set, always as a copy, falling back to
     * a copy of base.
     */
    private CustomHair noeabosses$resolveFusionHair(
            com.dragonminez.common.stats.character.Character character, String hairType) {
        CustomHair selected = noeabosses$hairForType(character, hairType);
        CustomHair resolved = selected == null
                ? character.getHairStyle(HairStyleSlot.BASE).copy()
                : selected.copy();
        // The fusion palette is applied only to plain base hair with no form, no stack, no fusion
        // form level and no server compositing; for example, fusionFormLevel 1 leaves the copied
        // hair unpainted.
        if (this.noeabosses$renderV090 != null
                && this.noeabosses$renderV090.fusionRecovery
                && !this.noeabosses$serverCompositeHair()
                && "base".equalsIgnoreCase(hairType == null ? "base" : hairType)
                && !this.noea$look.hasForm()
                && !this.noea$look.hasStack()
                && this.noeabosses$renderV090.fusionFormLevel <= 0) {
            // applyComposition edits the copy in place, using the three tints and the value
            // FusionAppearancePolicy.reverseContributorRegions returns for the active fusion type.
            FusionHairPalette.applyComposition(resolved,
                    this.noeabosses$renderV090.fusionHairTint,
                    this.noeabosses$renderV090.fusionHairPrimaryTint,
                    this.noeabosses$renderV090.fusionHairSecondaryTint,
                    com.dramenix.noeabosses.FusionAppearancePolicy
                            .reverseContributorRegions(this.noeabosses$renderV090.activeFusionType));
        }
        return resolved;
    }

    /**
     * Finds form config for the group and form by trying the character's normalised race first,
     * then each other race FusionUnifiedFormPolicy lists, and returns the first hit or null.
     */
    private com.dragonminez.common.config.FormConfig.FormData noeabosses$activeFusionForm(
            com.dragonminez.common.stats.character.Character character, String group, String formName) {
        String currentRace = V090Data.normalizeId(character.getRaceName());
        // A blank race skips the direct lookup and goes straight to the listed races.
        if (!currentRace.isBlank()) {
            com.dragonminez.common.config.FormConfig.FormData current =
                    com.dragonminez.common.config.ConfigManager.getForm(currentRace, group, formName);
            if (current != null) {
                return current;
            }
        }
        for (String race : FusionUnifiedFormPolicy.availableRaces(this.noeabosses$renderV090)) {
            if (race.equalsIgnoreCase(currentRace)) {
                continue;
            }
            com.dragonminez.common.config.FormConfig.FormData inherited =
                    com.dragonminez.common.config.ConfigManager.getForm(race, group, formName);
            if (inherited != null) {
                return inherited;
            }
        }
        return null;
    }

    /**
     * True when the server supplies an ultra fusion appearance without authored hair; several
     * local colour and palette overrides step aside in that case.
     */
    private boolean noeabosses$serverCompositeHair() {
        return this.noeabosses$renderV090 != null
                && this.noeabosses$renderV090.ultraFusionAppearance
                && !this.noeabosses$renderV090.ultraUseAuthoredHair;
    }

    /**
     * Null or unrecognised hair types map to BASE, so callers always get a slot.
     */
    private static HairStyleSlot slot(String hairType) {
        HairStyleSlot selected = HairStyleSlot.byHairType(hairType == null ? "base" : hairType);
        return selected == null ? HairStyleSlot.BASE : selected;
    }

    private CustomHair noeabosses$hairForType(com.dragonminez.common.stats.character.Character character, String hairType) {
        // The type empty returns the character's empty hair instead of reading any slot.
        if ("empty".equalsIgnoreCase(hairType)) {
            return character.emptyHair();
        }
        HairStyleSlot selected = slot(hairType);
        return fusionHairStyle(character, selected, this.noeabosses$renderV090 != null && this.noeabosses$renderV090.fusionRecovery);
    }

    /**
     * Under fusion management the style comes from Character.resolveOwnStyle over all hair styles;
     * otherwise the slot's style is read directly.
     */
    public static CustomHair fusionHairStyle(com.dragonminez.common.stats.character.Character character,
            HairStyleSlot slot, boolean managed) {
        return managed
                ? com.dragonminez.common.stats.character.Character.resolveOwnStyle(character.getHairStyles(), slot)
                : character.getHairStyle(slot);
    }

    /**
     * Uses the forced hair code from the Saiyan supersaiyan4 config when it decodes; otherwise it
     * returns a copy of the character's ssj4-type hair, or of base hair when that is missing.
     */
    private CustomHair noeabosses$nativeSsj4Hair(com.dragonminez.common.stats.character.Character character) {
        com.dragonminez.common.config.FormConfig.FormData nativeSsj4 = com.dragonminez.common.config.ConfigManager
                .getForm("saiyan", "supersaiyan", "supersaiyan4");
        if (nativeSsj4 != null && Boolean.TRUE.equals(nativeSsj4.hasHairCodeOverride())) {
            CustomHair forced = com.dragonminez.common.hair.HairCodec.fromCode(nativeSsj4.getForcedHairCode());
            if (forced != null) {
                return forced.copy();
            }
        }
        CustomHair selected = noeabosses$hairForType(character, "ssj4");
        return selected == null
                ? character.getHairStyle(HairStyleSlot.BASE).copy()
                : selected.copy();
    }

    /**
     * Only the createdforms group yields a design. createdform2 needs a tier of at least 2 plus
     * its created flag, and createdform needs a tier of at least 1 plus its flag; tier 1 asking
     * for createdform2 gets null.
     */
    private CustomFormDesign noeabosses$createdDesign(String group, String formName) {
        if (!"createdforms".equalsIgnoreCase(group) || this.noeabosses$renderV090 == null) {
            return null;
        }
        if ("createdform2".equalsIgnoreCase(formName)
                && this.noeabosses$renderV090.customFormTier >= 2
                && this.noeabosses$renderV090.customForm2Created) {
            return CustomFormDesign.from(this.noeabosses$renderV090, 2);
        }
        if ("createdform".equalsIgnoreCase(formName)
                && this.noeabosses$renderV090.customFormTier >= 1
                && this.noeabosses$renderV090.customFormCreated) {
            return CustomFormDesign.from(this.noeabosses$renderV090, 1);
        }
        return null;
    }

    private void noeabosses$limitBreakerHair(
            String group,
            String formName,
            float[] fallback,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<float[]> cir) {
        // A committed server composition colour wins first, as in the skin step; otherwise only
        // the godkienhancement group can set a colour here.
        float[] composed = this.noeabosses$composedHair();
        if (composed != null && !this.noeabosses$serverCompositeHair()) {
            this.noeabosses$forceProjectedFormHairColor = true;
            cir.setReturnValue(composed);
        } else if ("godkienhancement".equalsIgnoreCase(group)) {
            GodKiVariantLedger.Entry entry = GodKiVariantLedger.find(
                    this.noeabosses$renderStats.getCharacter().getRaceName(),
                    this.noea$look.formGroup(),
                    this.noea$look.form());
            // If the character's race has no ledger entry, fusion recovery allows a borrowed
            // fusion form lookup with the same group and form.
            if (entry == null
                    && this.noeabosses$renderV090 != null
                    && this.noeabosses$renderV090.fusionRecovery) {
                entry = GodKiVariantLedger.findBorrowedFusionForm(
                        this.noea$look.formGroup(), this.noea$look.form());
            }
            if (entry != null) {
                // Blending a colour with itself at ratio 0 just unpacks the entry's hair colour
                // into floats.
                cir.setReturnValue(noeabosses$blendRgb(
                        entry.visuals().hairColor(), entry.visuals().hairColor(), 0.0f));
            } else if (this.noea$look.formData() != null
                    && this.noea$look.formData().getCustomModel() != null) {
                // Custom model names are matched case-insensitively by substring; a name with
                // neither marker leaves the colour as it was.
                String model = this.noea$look.formData().getCustomModel().toLowerCase(java.util.Locale.ROOT);
                if (model.contains("ssj4gt")) {
                    cir.setReturnValue(LimitBreakerVisuals.hair());
                } else if (model.contains("ssj4d")) {
                    cir.setReturnValue(LimitBreakerVisuals.daimaHair());
                }
            }
        }
    }

    /**
     * Returns the snapshot's hair colour only when the snapshot is authoritative and the rendered
     * look matches the character's committed look on form group, form, stack group and stack; a
     * look mid-transition gets null.
     */
    private float[] noeabosses$composedHair() {
        if (this.noeabosses$renderComposition == null
                || !this.noeabosses$renderComposition.authoritative()
                || this.noeabosses$renderComposition.appearance() == null) {
            return null;
        }
        com.dragonminez.common.stats.FormTransition.Look committed =
                com.dragonminez.common.stats.FormTransition.Look.current(
                        this.noeabosses$renderStats.getCharacter());
        if (!java.util.Objects.equals(this.noea$look.formGroup(), committed.formGroup())
                || !java.util.Objects.equals(this.noea$look.form(), committed.form())
                || !java.util.Objects.equals(this.noea$look.stackGroup(), committed.stackGroup())
                || !java.util.Objects.equals(this.noea$look.stack(), committed.stack())) {
            return null;
        }
        String value = this.noeabosses$renderComposition.appearance().hairColor();
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Accepts hex with or without a leading '#'; for example, "#FF8000" parses to 0xFF8000
            // and gives 1.0, about 0.502 and 0.0. Text that is not hex, or is too large for an
            // int, lands in the catch and yields null.
            int color = Integer.parseInt(value.startsWith("#") ? value.substring(1) : value, 16);
            return new float[] { ((color >>> 16) & 255) / 255.0f, ((color >>> 8) & 255) / 255.0f,
                    (color & 255) / 255.0f };
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
