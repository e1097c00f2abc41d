/*
 * Turns a form-composition request into a resolved result. Request-level and per-layer checks
 * record conflicts rather than throwing. The main form and then each stackable form are folded
 * over a mutable appearance and a running mechanics product, after which any God Ki identity and
 * then any fusion state override the visuals. The conflict codes set the status, so a rejected
 * result still carries the composed appearance, aura and mechanics, plus a SHA-256 signature over
 * all of them.
 */
package com.dramenix.noeabosses;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Deterministic server-shaped composition core for NOEA forms and stackable forms. */
public final class FormCompositionResolver {
    /**
     * Bound for raw drains: finiteDrain accepts magnitudes up to and including this value, and
     * boundedAdd clamps each sum into the range from minus to plus this value.
     */
    private static final double MAX_DRAIN = 1_000_000D;

    /**
     * Defaults to shadow mode, which changes only the accepted message and the flag stored on the
     * result.
     */
    public static ResolvedFormComposition resolve(FormCompositionRequest request) {
        return resolve(request, true);
    }

    public static ResolvedFormComposition resolve(FormCompositionRequest request, boolean shadowMode) {
        // A null request is the only early exit; its result has null appearance and aura, an empty
        // signature and a single conflict.
        if (request == null) return rejected("missing_request",
                "No form-composition request was supplied.", "", "", shadowMode);

        List<ResolvedFormComposition.Conflict> conflicts = new ArrayList<>();
        // Validation only appends to conflicts, so composition below still runs on requests that
        // will end up rejected.
        validateRequest(request, conflicts);

        List<FormCompositionRequest.Layer> layers = new ArrayList<>();
        // The main form is added first so it is the lowest layer; stackable forms are applied
        // after it in their given order and can override it.
        if (request.mainForm() != null) layers.add(request.mainForm());
        layers.addAll(request.stackableForms());

        validateLayers(request, layers, conflicts);

        MutableAppearance appearance = new MutableAppearance(request);
        FormCompositionRequest.Mechanics mechanics = FormCompositionRequest.Mechanics.IDENTITY;
        List<String> activeKeys = new ArrayList<>();
        for (FormCompositionRequest.Layer layer : layers) {
            // Each active key is the lower-cased category, a colon and the layer key, in layer
            // order; the joined keys also feed the signature.
            activeKeys.add(layer.category().name().toLowerCase(Locale.ROOT) + ":" + layer.key());
            appearance.apply(layer);
            mechanics = composeMechanics(mechanics, layer.mechanics(), request.multiplierCap());
        }
        // God Ki runs after every layer so its palette overrides layer colours, and fusion runs
        // last so its scale, clothing and physique win over both.
        appearance.applyGodKiIdentity(request.godKiIdentity());
        appearance.applyFusion(request.fusion());

        ResolvedFormComposition.Appearance resolved = appearance.appearance();
        ResolvedFormComposition.Aura aura = appearance.aura();
        // Runtime drains come straight from the request, not from the composed mechanics;
        // out-of-range values are replaced by zero drains and add a rejecting conflict.
        FormCompositionRequest.RuntimeDrains drains = boundedDrains(request.runtimeDrains(), conflicts);
        // Status depends only on code prefixes. For example, conflicts unsupported_loaded_form and
        // duplicate_form_layer make rejected true and give REJECTED, while unsupported_loaded_form
        // alone gives UNSUPPORTED.
        boolean unsupported = conflicts.stream().anyMatch(conflict -> conflict.code().startsWith("unsupported"));
        boolean rejected = conflicts.stream().anyMatch(conflict -> !conflict.code().startsWith("unsupported"));
        ResolvedFormComposition.Status status = rejected
                ? ResolvedFormComposition.Status.REJECTED
                : unsupported ? ResolvedFormComposition.Status.UNSUPPORTED : ResolvedFormComposition.Status.ACCEPTED;
        String message = switch (status) {
            case ACCEPTED -> shadowMode ? "The server accepted this form composition in shadow mode."
                    : "The server accepted this form composition.";
            // UNSUPPORTED means every recorded conflict has an unsupported code, so the first
            // conflict's message is reported.
            case UNSUPPORTED -> firstMessage(conflicts, "This loaded form combination has no approved authored composition.");
            // The message is taken from the first rejecting conflict in the order the checks
            // appended them, skipping any unsupported ones recorded before it.
            case REJECTED -> conflicts.stream()
                    .filter(conflict -> !conflict.code().startsWith("unsupported"))
                    .map(ResolvedFormComposition.Conflict::message)
                    .findFirst()
                    .orElse("The server rejected this form composition.");
        };
        // The signature is computed after drains are bounded, so a conflict added by boundedDrains
        // is part of the signed input.
        String signature = signature(request, activeKeys, resolved, aura, mechanics, drains, conflicts);
        return new ResolvedFormComposition(status, message, activeKeys, resolved, aura, mechanics, drains,
                conflicts, signature, shadowMode);
    }

    /**
     * Request-level policy checks: the race must be non-blank, the multiplier cap must be finite,
     * positive and at most 1000, the stack cap must be between 0 and 32 inclusive, and the base
     * physical scale must be finite and positive.
     */
    private static void validateRequest(
            FormCompositionRequest request, List<ResolvedFormComposition.Conflict> conflicts) {
        if (request.race().isBlank()) conflict(conflicts, "invalid_race",
                "Your biological race could not be resolved.", "base", "");
        if (!finitePositive(request.multiplierCap()) || request.multiplierCap() > 1_000D) {
            conflict(conflicts, "invalid_multiplier_cap",
                    "The server multiplier cap is invalid.", "policy", "");
        }
        if (request.maximumStackLayers() < 0 || request.maximumStackLayers() > 32) {
            conflict(conflicts, "invalid_stack_cap",
                    "The server stackable-form layer cap is invalid.", "policy", "");
        }
        if (!finitePositive(request.base().physicalScale())) {
            conflict(conflicts, "invalid_base_scale",
                    "Your base physical size is invalid.", "base", "");
        }
    }

    private static void validateLayers(FormCompositionRequest request,
            List<FormCompositionRequest.Layer> layers, List<ResolvedFormComposition.Conflict> conflicts) {
        // Only stackable forms count against the cap; the main form does not. A cap of 0 rejects
        // any stackable, and 3 stackables against a cap of 2 add a conflict.
        if (request.stackableForms().size() > request.maximumStackLayers()) {
            conflict(conflicts, "too_many_stack_layers",
                    "Too many stackable forms were requested.", "stack", "policy");
        }
        Set<String> seen = new HashSet<>();
        for (FormCompositionRequest.Layer layer : layers) {
            if (layer.groupId().isBlank() || layer.formId().isBlank()) {
                conflict(conflicts, "invalid_form_id",
                        "A form has no stable group/form identity.", layer.key(), "");
                // A layer without a group or form id skips the support, duplicate and numeric
                // checks, but it still takes part in the pairwise incompatibility loop below.
                continue;
            }
            if (!layer.supported()) {
                conflict(conflicts, "unsupported_loaded_form",
                        "Loaded form " + layer.key() + " is unsupported; no generic fallback was applied.",
                        layer.key(), "");
            }
            // Duplicates are detected by layer key: the second occurrence fails to enter the set
            // and is reported with its own key on both sides.
            if (!seen.add(layer.key())) {
                conflict(conflicts, "duplicate_form_layer",
                        "The same form layer was supplied more than once.", layer.key(), layer.key());
            }
            validateFinite(layer, request.multiplierCap(), conflicts);
        }
        // Each unordered pair is visited once, for example 3 layers give 3 pairs; incompatible
        // checks both directions, so one declaration on either side is enough.
        for (int first = 0; first < layers.size(); first++) {
            for (int second = first + 1; second < layers.size(); second++) {
                FormCompositionRequest.Layer a = layers.get(first);
                FormCompositionRequest.Layer b = layers.get(second);
                if (incompatible(a, b)) conflict(conflicts, "form_conflict",
                        a.displayName() + " is incompatible with " + b.displayName() + ".",
                        a.key(), b.key());
            }
        }
        // Group ids are compared as exact literals, so the God Ki checks rely on those precise
        // ids.
        boolean godEnhancement = layers.stream()
                .anyMatch(layer -> "godkienhancement".equals(layer.groupId()));
        boolean inherentlyDivine = layers.stream()
                .anyMatch(layer -> "godforms".equals(layer.groupId()));
        if (godEnhancement && inherentlyDivine) {
            conflict(conflicts, "god_ki_conflict",
                    "Enhance with God Ki cannot stack onto an inherently divine form.",
                    "godkienhancement", "godforms");
        }
        // Enhancement without an identity uses an unsupported code, so on its own it yields
        // UNSUPPORTED rather than REJECTED; the second party is the main form key or "base".
        if (godEnhancement && request.godKiIdentity().isBlank()) {
            conflict(conflicts, "unsupported_god_ki_combination",
                    "This exact race and native form has no approved God Ki composition entry.",
                    request.race(), request.mainForm() == null ? "base" : request.mainForm().key());
        }
    }

    /**
     * Numeric bounds for one layer: each model scale axis must lie in (0, 8], every multiplier
     * must lie in (0, cap], tint intensity must lie in [0, 1], and each raw drain must stay within
     * MAX_DRAIN.
     */
    private static void validateFinite(FormCompositionRequest.Layer layer, double cap,
            List<ResolvedFormComposition.Conflict> conflicts) {
        FormCompositionRequest.Scale3 scale = layer.modelScale();
        if (!finitePositive(scale.x()) || !finitePositive(scale.y()) || !finitePositive(scale.z())
                || scale.x() > 8D || scale.y() > 8D || scale.z() > 8D) {
            conflict(conflicts, "invalid_model_scale", "A form supplied an invalid model scale.", layer.key(), "");
        }
        for (double value : multiplierValues(layer.mechanics())) {
            if (!finitePositive(value) || value > cap) {
                conflict(conflicts, "invalid_multiplier",
                        "A form multiplier is non-finite, non-positive, or above the server cap.",
                        layer.key(), "policy");
                // The loop stops after the first bad multiplier, so a layer records at most one
                // invalid_multiplier conflict however many values fail.
                break;
            }
        }
        if (!Double.isFinite(layer.tintIntensity()) || layer.tintIntensity() < 0 || layer.tintIntensity() > 1) {
            conflict(conflicts, "invalid_tint", "A form supplied an invalid skin tint.", layer.key(), "");
        }
        if (!finiteDrain(layer.mechanics().rawEnergyDrain())
                || !finiteDrain(layer.mechanics().rawStaminaDrain())
                || !finiteDrain(layer.mechanics().rawHealthDrain())) {
            conflict(conflicts, "invalid_layer_drain",
                    "A form supplied a non-finite or unbounded drain.", layer.key(), "policy");
        }
    }

    private static boolean incompatible(FormCompositionRequest.Layer first, FormCompositionRequest.Layer second) {
        return mentions(first.incompatibleWith(), second) || mentions(second.incompatibleWith(), first);
    }

    /**
     * Each raw entry is normalised through FormCompositionRequest.id and then matched against the
     * other layer's form id, group id or full key, so one entry can exclude a single form or a
     * whole group.
     */
    private static boolean mentions(List<String> values, FormCompositionRequest.Layer other) {
        for (String raw : values) {
            String id = FormCompositionRequest.id(raw);
            if (id.equals(other.formId()) || id.equals(other.groupId()) || id.equals(other.key())) return true;
        }
        return false;
    }

    private static FormCompositionRequest.Mechanics composeMechanics(
            FormCompositionRequest.Mechanics base, FormCompositionRequest.Mechanics add, double cap) {
        // A cap that is not finite and positive falls back to 1, and a valid cap is limited to
        // 1000. With a cap of 50, strengths 4 and then 20 give 80, which is clamped to 50.
        double safeCap = finitePositive(cap) ? Math.min(1_000D, cap) : 1D;
        return new FormCompositionRequest.Mechanics(
                product(base.strength(), add.strength(), safeCap),
                product(base.strikePower(), add.strikePower(), safeCap),
                product(base.stamina(), add.stamina(), safeCap),
                product(base.defense(), add.defense(), safeCap),
                product(base.vitality(), add.vitality(), safeCap),
                product(base.kiPower(), add.kiPower(), safeCap),
                product(base.energy(), add.energy(), safeCap),
                product(base.speed(), add.speed(), safeCap),
                product(base.staminaDrainMultiplier(), add.staminaDrainMultiplier(), safeCap),
                boundedAdd(base.rawEnergyDrain(), add.rawEnergyDrain()),
                boundedAdd(base.rawStaminaDrain(), add.rawStaminaDrain()),
                boundedAdd(base.rawHealthDrain(), add.rawHealthDrain()),
                product(base.attackSpeed(), add.attackSpeed(), safeCap));
    }

    /**
     * Unchanged drains are returned only when all three values pass finiteDrain; one bad value
     * replaces the whole set with ZERO.
     */
    private static FormCompositionRequest.RuntimeDrains boundedDrains(
            FormCompositionRequest.RuntimeDrains drains, List<ResolvedFormComposition.Conflict> conflicts) {
        if (finiteDrain(drains.energy()) && finiteDrain(drains.stamina()) && finiteDrain(drains.health())) {
            return drains;
        }
        conflict(conflicts, "invalid_runtime_drain",
                "The server calculated an invalid form drain.", "mechanics", "");
        return FormCompositionRequest.RuntimeDrains.ZERO;
    }

    private static double product(double left, double right, double cap) {
        // If either factor is non-finite or not positive, the result is 1 and the running product
        // so far is dropped as well: a left of 3 with a right of 0 gives 1.
        if (!finitePositive(left) || !finitePositive(right)) return 1D;
        // The cap limits only from above; products below 1 pass through unchanged.
        return Math.min(cap, left * right);
    }

    private static double boundedAdd(double left, double right) {
        // A non-finite operand yields 0 and discards the other side; otherwise the sum is clamped,
        // so 900000 plus 200000 gives 1000000.
        if (!Double.isFinite(left) || !Double.isFinite(right)) return 0D;
        return Math.max(-MAX_DRAIN, Math.min(MAX_DRAIN, left + right));
    }

    private static boolean finitePositive(double value) { return Double.isFinite(value) && value > 0D; }
    private static boolean finiteDrain(double value) { return Double.isFinite(value) && Math.abs(value) <= MAX_DRAIN; }

    /**
     * Lists the ten multiplicative fields checked against the cap; the three raw drains are
     * excluded because they are additive and are checked by finiteDrain instead.
     */
    private static double[] multiplierValues(FormCompositionRequest.Mechanics mechanics) {
        return new double[] {
                mechanics.strength(), mechanics.strikePower(), mechanics.stamina(), mechanics.defense(),
                mechanics.vitality(), mechanics.kiPower(), mechanics.energy(), mechanics.speed(),
                mechanics.staminaDrainMultiplier(), mechanics.attackSpeed()
        };
    }

    private static String firstMessage(List<ResolvedFormComposition.Conflict> conflicts, String fallback) {
        return conflicts.isEmpty() ? fallback : conflicts.get(0).message();
    }

    /**
     * Conflicts keep their insertion order, and that order decides which message resolve reports.
     */
    private static void conflict(List<ResolvedFormComposition.Conflict> conflicts,
            String code, String message, String first, String second) {
        conflicts.add(new ResolvedFormComposition.Conflict(code, message, first, second));
    }

    /**
     * Builds a rejected result without composing anything: no active keys, null visuals, identity
     * mechanics and zero drains.
     */
    private static ResolvedFormComposition rejected(String code, String message,
            String first, String second, boolean shadowMode) {
        ResolvedFormComposition.Conflict conflict = new ResolvedFormComposition.Conflict(code, message, first, second);
        return new ResolvedFormComposition(ResolvedFormComposition.Status.REJECTED, message, List.of(), null,
                null, FormCompositionRequest.Mechanics.IDENTITY, FormCompositionRequest.RuntimeDrains.ZERO,
                List.of(conflict), "", shadowMode);
    }

    private static String signature(FormCompositionRequest request, List<String> activeKeys,
            ResolvedFormComposition.Appearance appearance, ResolvedFormComposition.Aura aura,
            FormCompositionRequest.Mechanics mechanics, FormCompositionRequest.RuntimeDrains drains,
            List<ResolvedFormComposition.Conflict> conflicts) {
        // The canonical input joins the inputs and outputs with '|' using each value's string
        // form, so any change to those string forms changes every signature.
        String canonical = request.race() + '|' + request.gender() + '|' + request.bodyType()
                + '|' + String.join(",", activeKeys) + '|' + appearance + '|' + aura + '|'
                + mechanics + '|' + drains + '|' + conflicts;
        try {
            // SHA-256 yields 32 bytes, written as 64 upper-case hex characters.
            return HexFormat.of().withUpperCase().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this path is not expected to
            // run.
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Accumulates visual state across layers, seeded from the base appearance; fields that start
     * as "" count as unset until some layer supplies a non-blank value.
     */
    private static final class MutableAppearance {
        private final FormCompositionRequest request;
        private String customModel = "", hairGeometry, hairColor, eye1Color, eye2Color;
        private String skin1Color, skin2Color, skin3Color, extraFormLayer = "", extraFormColor = "";
        private String tintColor = "", raceParts, physique;
        private double tintIntensity;
        private FormCompositionRequest.Scale3 modelScale = FormCompositionRequest.Scale3.IDENTITY;
        private double physicalScale;
        private String clothingOwner, fusionOutfit = "";
        private boolean temporaryFusion;
        /**
         * The extra aura index starts at -1 and changes only when a layer sets an extra aura type
         * or God Ki raises it to at least 1.
         */
        private String auraType = "base", auraColor, extraAuraType = "", extraAuraColor = "";
        private int auraLayer, extraAuraLayer = -1;
        private boolean lightning;
        private String lightningColor = "", particleProfile = "dmz:base";
        /**
         * Filled only by applyGodKiIdentity; while it is non-empty, aura() uses it instead of
         * deriving layers.
         */
        private final ArrayList<ResolvedFormComposition.AuraLayer> authoredAuraLayers = new ArrayList<>();

        private MutableAppearance(FormCompositionRequest request) {
            this.request = request;
            FormCompositionRequest.BaseAppearance base = request.base();
            hairGeometry = base.hairGeometry(); hairColor = base.hairColor();
            eye1Color = base.eye1Color(); eye2Color = base.eye2Color();
            skin1Color = base.skin1Color(); skin2Color = base.skin2Color(); skin3Color = base.skin3Color();
            auraColor = base.auraColor(); raceParts = base.racePartsProfile();
            physique = base.physique(); physicalScale = base.physicalScale();
            clothingOwner = base.clothingOwner();
        }

        private void apply(FormCompositionRequest.Layer layer) {
            // choose keeps the current value unless the layer's value is non-blank, so for every
            // field the last layer that supplies one wins.
            customModel = choose(customModel, layer.customModel());
            hairGeometry = choose(hairGeometry, layer.hairGeometry());
            hairColor = choose(hairColor, layer.hairColor());
            eye1Color = choose(eye1Color, layer.eye1Color());
            eye2Color = choose(eye2Color, layer.eye2Color());
            skin1Color = choose(skin1Color, layer.skin1Color());
            skin2Color = choose(skin2Color, layer.skin2Color());
            skin3Color = choose(skin3Color, layer.skin3Color());
            extraFormLayer = choose(extraFormLayer, layer.extraFormLayer());
            extraFormColor = choose(extraFormColor, layer.extraFormColor());
            tintColor = choose(tintColor, layer.tintColor());
            // Intensity follows only a non-blank tint colour, so a layer that gives an intensity
            // without a colour has no effect.
            if (!layer.tintColor().isBlank()) tintIntensity = layer.tintIntensity();
            // A custom model also replaces the race-parts profile and sets the physique to "form:"
            // plus the layer key.
            if (!layer.customModel().isBlank()) { raceParts = layer.customModel(); physique = "form:" + layer.key(); }
            // Scales compound per axis and are clamped at 8, so 2.5 followed by 4 gives 10, which
            // becomes 8.
            modelScale = multiply(modelScale, layer.modelScale());
            auraType = choose(auraType, layer.auraType());
            // The aura layer index is copied only together with a non-blank aura type, keeping
            // type and index from the same layer.
            if (!layer.auraType().isBlank()) auraLayer = layer.auraLayer();
            auraColor = choose(auraColor, layer.auraColor());
            extraAuraType = choose(extraAuraType, layer.extraAuraType());
            if (!layer.extraAuraType().isBlank()) extraAuraLayer = layer.extraAuraLayer();
            extraAuraColor = choose(extraAuraColor, layer.extraAuraColor());
            // Lightning stays on once any layer enables it, and its colour is taken only from
            // layers that enable it.
            if (layer.lightning()) { lightning = true; lightningColor = choose(lightningColor, layer.lightningColor()); }
            // The particle profile follows the last non-blank aura type, for example "dmz:" plus
            // that type.
            if (!layer.auraType().isBlank()) particleProfile = "dmz:" + layer.auraType();
        }

        private void applyGodKiIdentity(String identity) {
            // A blank identity, or one with no palette, leaves every field unchanged.
            if (identity == null || identity.isBlank()) return;
            GodKiPalette palette = GodKiPalette.forIdentity(identity);
            if (palette == null) return;
            hairColor = palette.hair;
            eye1Color = palette.eyes;
            // Both eye colours receive the single palette eye colour.
            eye2Color = palette.eyes;
            // Skin-layer and tint overrides apply only when the palette supplies them; otherwise
            // the values from the layers remain.
            if (!palette.skinLayer.isBlank()) {
                extraFormLayer = palette.skinLayer;
                extraFormColor = palette.skinColor;
            }
            if (!palette.tintColor.isBlank()) {
                tintColor = palette.tintColor;
                tintIntensity = 1D;
            }
            auraType = "kakarot";
            auraLayer = 0;
            auraColor = palette.innerAura;
            extraAuraColor = palette.outerAura;
            extraAuraType = "god";
            // Raises the extra aura index to at least 1: -1 becomes 1, while 3 stays 3.
            extraAuraLayer = Math.max(1, extraAuraLayer);
            particleProfile = "noeabosses:god_ki/" + identity;
            // Authored layers replace any earlier ones: two entries, plus a third at index 2 when
            // the palette has a crown colour.
            authoredAuraLayers.clear();
            authoredAuraLayers.add(new ResolvedFormComposition.AuraLayer("kakarot", 0, palette.innerAura, 0.98D));
            authoredAuraLayers.add(new ResolvedFormComposition.AuraLayer("god", 1, palette.outerAura, 0.9D));
            if (!palette.crownAura.isBlank()) {
                authoredAuraLayers.add(new ResolvedFormComposition.AuraLayer("kakarot", 2, palette.crownAura, 0.72D));
            }
        }

        private void applyFusion(FormCompositionRequest.FusionState fusion) {
            // An inactive fusion changes nothing.
            if (!fusion.active()) return;
            // Fusion scale is clamped into [0.75, 16], so 20 gives 16 and 0.5 gives 0.75; model
            // scale is left alone.
            physicalScale = Math.max(0.75D, Math.min(16D, fusion.physicalScale()));
            clothingOwner = "noeabosses:fusion";
            // Without an explicit outfit, the name is derived from the fusion method.
            fusionOutfit = fusion.outfit().isBlank() ? "noeabosses:fusion/" + fusion.method() : fusion.outfit();
            temporaryFusion = fusion.temporary();
            if (!fusion.visualRace().isBlank()) raceParts = fusion.visualRace();
            // Physique is always replaced, overriding any "form:" value set by a custom model.
            physique = "fusion:" + fusion.method();
        }

        /**
         * Race, gender and body type come straight from the request; every other field is the
         * accumulated state.
         */
        private ResolvedFormComposition.Appearance appearance() {
            return new ResolvedFormComposition.Appearance(request.race(), request.gender(), request.bodyType(),
                    customModel, hairGeometry, hairColor, eye1Color, eye2Color, skin1Color, skin2Color,
                    skin3Color, extraFormLayer, extraFormColor, tintColor, tintIntensity, raceParts, physique,
                    modelScale, physicalScale, clothingOwner, fusionOutfit, temporaryFusion);
        }

        private ResolvedFormComposition.Aura aura() {
            List<ResolvedFormComposition.AuraLayer> layers;
            // Authored God Ki layers take precedence. Otherwise one primary layer is derived, plus
            // an extra one when an extra aura type is set, each with 1 as its last value, where
            // the God Ki layers use 0.98, 0.9 and 0.72.
            if (!authoredAuraLayers.isEmpty()) {
                layers = List.copyOf(authoredAuraLayers);
            } else {
                ArrayList<ResolvedFormComposition.AuraLayer> derived = new ArrayList<>();
                derived.add(new ResolvedFormComposition.AuraLayer(auraType, auraLayer, auraColor, 1D));
                if (!extraAuraType.isBlank()) {
                    derived.add(new ResolvedFormComposition.AuraLayer(extraAuraType, extraAuraLayer, extraAuraColor, 1D));
                }
                layers = List.copyOf(derived);
            }
            return new ResolvedFormComposition.Aura(auraType, auraLayer, auraColor,
                    extraAuraType, extraAuraLayer, extraAuraColor, lightning, lightningColor, particleProfile,
                    layers);
        }
    }

    /** Hair, eye, aura and skin colours for a God Ki visual identity. */
    private record GodKiPalette(String hair, String eyes, String innerAura, String outerAura,
            String crownAura, String skinLayer, String skinColor, String tintColor) {
        /**
         * Normalises the identity and looks it up in GodKiVariantLedger; with no entry it returns
         * null, and applyGodKiIdentity then makes no change.
         */
        private static GodKiPalette forIdentity(String raw) {
            String identity = FormCompositionRequest.id(raw);
            GodKiVariantLedger.Entry entry = GodKiVariantLedger.findByVisualIdentity(identity);
            if (entry == null) {
                return null;
            }

            GodKiVariantLedger.VisualProfile visual = entry.visuals();
            String skinLayer = "";
            String skinColor = "";
            String tintColor = "";
            // Only the listed identities add either a skin layer with its colour or a tint colour;
            // every other identity leaves all three blank, so those overrides are skipped.
            if ("limit_breaker".equals(identity)) {
                skinLayer = "ssj4gt";
                skinColor = "#FF3289";
            } else if ("daima_blue".equals(identity)) {
                skinLayer = "ssj4d";
                skinColor = "#6EEBFF";
            } else if ("demon_god_1".equals(identity)) {
                tintColor = "#FFD643";
            } else if ("demon_god_2".equals(identity)) {
                tintColor = "#FFA524";
            } else if ("demon_god_3".equals(identity)) {
                tintColor = "#FFD22E";
            }

            return new GodKiPalette(
                    hex(visual.hairColor()),
                    hex(visual.eyeColor()),
                    hex(visual.innerAuraColor()),
                    hex(visual.outerAuraColor()),
                    hex(visual.crownAuraColor()),
                    skinLayer,
                    skinColor,
                    tintColor
            );
        }

        private static String hex(int color) {
            // Masks off the high byte and writes six zero-padded upper-case hex digits, so
            // 0xFF00FF00 becomes "#00FF00".
            return String.format("#%06X", color & 0x00FFFFFF);
        }
    }

    private static String choose(String current, String override) {
        // A null or blank override keeps the current value.
        return override == null || override.isBlank() ? current : override;
    }

    private static FormCompositionRequest.Scale3 multiply(
            FormCompositionRequest.Scale3 left, FormCompositionRequest.Scale3 right) {
        // Each axis product is capped only from above at 8; there is no lower bound here.
        return new FormCompositionRequest.Scale3(
                Math.min(8D, left.x() * right.x()), Math.min(8D, left.y() * right.y()),
                Math.min(8D, left.z() * right.z()));
    }

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private FormCompositionResolver() {}
}
