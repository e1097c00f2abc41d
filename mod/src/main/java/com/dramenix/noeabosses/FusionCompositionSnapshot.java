/*
 * Holds one player's Fusion state within fixed limits, because the compact constructor clamps
 * every field: nulls become defaults, strings are trimmed and cut, lists are capped and inactive
 * snapshots lose their flags. from derives a snapshot from stored fusion data and a resolved
 * composition, working out control and authority and laying fusion tint colours over the resolved
 * appearance and aura. semanticFingerprint hashes everything except playerId and revision, and
 * withRevision copies a snapshot with only the revision changed.
 */
package com.dramenix.noeabosses;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

/**
 * Server-authoritative, versioned snapshot of a player's Fusion composition.
 */
public record FusionCompositionSnapshot(UUID playerId, long revision,
                                       boolean active,
                                       boolean authoritative,
                                       boolean controller,
                                       boolean temporary,
                                       String sessionId,
                                       ResolvedFormComposition.Status status,
                                       String reason,
                                       String method,
                                       String signature,
                                       List<String> layerKeys,
                                       List<String> contributorRaces,
                                       String visualRace,
                                       String headRace,
                                       ResolvedFormComposition.Appearance appearance,
                                       List<ResolvedFormComposition.AuraLayer> auraLayers,
                                       FormCompositionRequest.Mechanics mechanics,
                                       FormCompositionRequest.RuntimeDrains runtimeDrains) {
    /**
     * Longest kept length, after trimming, of the session id and of each list entry or aura type.
     */
    public static final int MAX_ID = 96;
    public static final int MAX_REASON = 192;
    /**
     * Caps on list sizes; entries past these counts are dropped, not rejected.
     */
    public static final int MAX_LAYERS = 9;
    public static final int MAX_CONTRIBUTORS = 5;
    public static final int MAX_AURA_LAYERS = 12;
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    /**
     * Every path, including from, inactive and withRevision, runs through here, so no instance
     * holds null lists, over-long strings or a negative revision.
     */
    public FusionCompositionSnapshot {
        playerId = playerId == null ? NIL_UUID : playerId;
        // A negative revision clamps to 0, so withRevision(-5) yields revision 0.
        revision = Math.max(0L, revision);
        sessionId = bounded(sessionId, MAX_ID);
        status = status == null ? ResolvedFormComposition.Status.REJECTED : status;
        reason = bounded(reason, MAX_REASON);
        // A null or blank method stays empty; any other text is replaced by the id of the
        // FusionMethod that parse returns for it.
        method = method == null || method.isBlank() ? "" : FusionMethod.parse(method).id();
        signature = bounded(signature, 64);
        layerKeys = boundedIds(layerKeys, MAX_LAYERS);
        contributorRaces = boundedIds(contributorRaces, MAX_CONTRIBUTORS);
        visualRace = V090Data.normalizeId(visualRace);
        headRace = V090Data.normalizeId(headRace);
        auraLayers = boundedAura(auraLayers);
        mechanics = mechanics == null ? FormCompositionRequest.Mechanics.IDENTITY : mechanics;
        runtimeDrains = runtimeDrains == null ? FormCompositionRequest.RuntimeDrains.ZERO : runtimeDrains;
        // Authority, control and temporary status are kept only while active; an inactive snapshot
        // always reports all three false.
        if (!active) {
            authoritative = false;
            controller = false;
            temporary = false;
        }
    }

    /**
     * Fixed empty state: REJECTED status, a fixed reason, no appearance, empty lists, identity
     * mechanics and zero drains.
     */
    public static FusionCompositionSnapshot inactive(UUID playerId, long revision) {
        return new FusionCompositionSnapshot(playerId, revision, false, false, false, false,
                "", ResolvedFormComposition.Status.REJECTED, "No active Fusion composition.",
                "", "", List.of(), List.of(), "", "", null, List.of(),
                FormCompositionRequest.Mechanics.IDENTITY, FormCompositionRequest.RuntimeDrains.ZERO);
    }

    public static FusionCompositionSnapshot from(UUID playerId, long revision,
                                                 V090Data data,
                                                 ResolvedFormComposition resolved) {
        // Active follows the stored fusionRecovery flag alone; null data means inactive, and every
        // data-derived field falls back to empty.
        boolean active = data != null && data.fusionRecovery;
        // Control is a plain string match of this player's UUID against the stored controller
        // UUID.
        boolean controller = active && playerId != null
                && playerId.toString().equals(data.fusionControllerUuid);
        // Acceptance needs both appearance and aura present; fusionAura reads the aura's layers,
        // so this guard keeps that call from seeing a null aura.
        boolean accepted = resolved != null && resolved.accepted()
                && resolved.appearance() != null && resolved.aura() != null;
        // The reason keeps the resolved player message even when accepted, and uses a fixed server
        // message when nothing was resolved.
        String reason = resolved == null ? "The server could not resolve this Fusion."
                : resolved.playerMessage();
        String session = data == null ? "" : data.fusionSessionId;
        // An active fusion without a stored session gets a stable id. It hashes master, type and
        // player joined by colons with SHA-256, then puts the first 16 hex characters, lowercased,
        // behind legacy- for 23 characters in all. The same trio therefore always maps to the same
        // session.
        if (active && session.isBlank()) {
            String seed = data.activeFusionMasterUuid + ":" + data.activeFusionType
                    + ":" + playerId;
            session = "legacy-" + digest(seed).substring(0, 16).toLowerCase();
        }
        ResolvedFormComposition.Appearance appearance = accepted
                ? fusionAppearance(resolved.appearance(), data, resolved.layerKeys()) : null;
        // Only an active, accepted fusion seen by its controller is authoritative; a
        // non-controller still gets appearance and aura but not authority.
        boolean authoritative = active && controller && accepted;
        // The temporary argument is passed active, so every active snapshot is temporary; method
        // takes activeFusionType and the constructor normalizes it.
        return new FusionCompositionSnapshot(playerId, revision, active, authoritative,
                controller, active, session,
                resolved == null ? ResolvedFormComposition.Status.REJECTED : resolved.status(),
                reason, data == null ? "" : data.activeFusionType,
                resolved == null ? "" : resolved.signature(),
                resolved == null ? List.of() : resolved.layerKeys(),
                data == null ? List.of() : FusionUnifiedFormPolicy.availableRaces(data),
                data == null ? "" : data.fusionVisualRace,
                data == null ? "" : data.fusionHeadVisualRace,
                appearance, accepted ? fusionAura(data, resolved) : List.of(),
                accepted ? resolved.mechanics() : FormCompositionRequest.Mechanics.IDENTITY,
                accepted ? resolved.runtimeDrains() : FormCompositionRequest.RuntimeDrains.ZERO);
    }

    /**
     * Leaves out playerId and revision, so snapshots differing only in those hash the same; lists
     * and nested records enter through their string forms.
     */
    public String semanticFingerprint() {
        return digest(active + "|" + authoritative + "|" + controller + "|" + temporary + "|"
                + sessionId + "|" + status + "|" + reason + "|" + method + "|"
                + signature + "|" + layerKeys + "|" + contributorRaces + "|"
                + visualRace + "|" + headRace + "|" + appearance + "|"
                + auraLayers + "|" + mechanics + "|" + runtimeDrains);
    }

    public FusionCompositionSnapshot withRevision(long nextRevision) {
        return new FusionCompositionSnapshot(playerId, nextRevision, active, authoritative,
                controller, temporary, sessionId, status, reason, method, signature,
                layerKeys, contributorRaces, visualRace, headRace, appearance,
                auraLayers, mechanics, runtimeDrains);
    }

    /**
     * Rebuilds the resolved appearance unchanged except for hair colour and a final flag that is
     * always true. Hair takes the fusion tint only with no form layers, a non-zero tint and no
     * ultra appearance.
     */
    private static ResolvedFormComposition.Appearance fusionAppearance(
            ResolvedFormComposition.Appearance resolved, V090Data data, List<String> layers) {
        if (resolved == null || data == null) return resolved;
        String hair = resolved.hairColor();
        if ((layers == null || layers.isEmpty())
                && data.fusionHairTint != 0 && !data.ultraFusionAppearance) {
            // A tint of 0x1A2B3C becomes #1A2B3C.
            hair = color(data.fusionHairTint);
        }
        return new ResolvedFormComposition.Appearance(resolved.race(), resolved.gender(),
                resolved.bodyType(), resolved.customModel(), resolved.hairGeometry(),
                hair, resolved.eye1Color(), resolved.eye2Color(), resolved.skin1Color(),
                resolved.skin2Color(), resolved.skin3Color(), resolved.extraFormLayer(),
                resolved.extraFormColor(), resolved.tintColor(), resolved.tintIntensity(),
                resolved.racePartsProfile(),
                resolved.physique(),
                resolved.modelScale(), resolved.physicalScale(),
                resolved.clothingOwner(), resolved.fusionOutfit(), true);
    }

    private static List<ResolvedFormComposition.AuraLayer> fusionAura(
            V090Data data, ResolvedFormComposition resolved) {
        if (data == null) return resolved.aura().layers();
        ArrayList<ResolvedFormComposition.AuraLayer> result = new ArrayList<>();
        // Counts as transformed when the stored form level is positive or the resolution carried
        // any layer keys.
        boolean transformed = data.fusionFormLevel > 0 || !resolved.layerKeys().isEmpty();
        List<ResolvedFormComposition.AuraLayer> nativeLayers = resolved.aura().layers();
        // Ultra five-way fusions keep native layers only when transformed, then always add four
        // overlays. Zero tints fall back to fixed default colours, and the last two overlays mix
        // primary with white and secondary with primary.
        if (data.ultraFusionAppearance && "five_way".equals(data.activeFusionType)) {
            if (transformed) result.addAll(nativeLayers);
            int primary = data.ultraAuraPrimaryTint == 0 ? 0x29D8FF : data.ultraAuraPrimaryTint;
            int secondary = data.ultraAuraSecondaryTint == 0 ? 0xFF3FB4 : data.ultraAuraSecondaryTint;
            addAura(result, "god", primary, 1.0D);
            addAura(result, "kakarot", secondary, 0.96D);
            addAura(result, "god", FusionAppearancePolicy.mixRgb(primary, 0xFFFFFF), 0.72D);
            addAura(result, "kakarot", FusionAppearancePolicy.mixRgb(secondary, primary), 0.58D);
        } else if (transformed && !nativeLayers.isEmpty()) {
            result.addAll(nativeLayers);
            addAura(result, "kakarot", data.fusionHairTint, 0.58D);
            addAura(result, "god", data.fusionEyeTint, 0.48D);
        } else {
            addAura(result, "kakarot", data.fusionHairTint, 0.88D);
            addAura(result, "god", data.fusionEyeTint, 0.78D);
        }
        // Keeps at most 12 layers: ten native layers plus the four ultra overlays make 14, so the
        // last two overlays are dropped.
        return List.copyOf(result.subList(0, Math.min(result.size(), MAX_AURA_LAYERS)));
    }

    private static void addAura(List<ResolvedFormComposition.AuraLayer> layers,
                                String type, int color, double alpha) {
        // The layer index is the list size before adding, so with three layers already present the
        // next overlay gets index 3.
        layers.add(new ResolvedFormComposition.AuraLayer(type, layers.size(), color(color), alpha));
    }

    /**
     * Trims each entry, drops blanks, keeps order and duplicates, and stops once maximum entries
     * are kept; blank entries never count toward the cap.
     */
    private static List<String> boundedIds(List<String> values, int maximum) {
        ArrayList<String> result = new ArrayList<>();
        if (values != null) for (String value : values) {
            String clean = bounded(value, MAX_ID);
            if (!clean.isBlank()) result.add(clean);
            if (result.size() >= maximum) break;
        }
        return List.copyOf(result);
    }

    /**
     * Skips null layers and blank types, clamps the layer index to 0..31 and alpha to 0..1, turns
     * NaN or infinite alpha into 1.0, and keeps at most 12.
     */
    private static List<ResolvedFormComposition.AuraLayer> boundedAura(
            List<ResolvedFormComposition.AuraLayer> values) {
        ArrayList<ResolvedFormComposition.AuraLayer> result = new ArrayList<>();
        if (values != null) for (ResolvedFormComposition.AuraLayer layer : values) {
            if (layer == null) continue;
            String type = bounded(FormCompositionRequest.id(layer.type()), MAX_ID);
            String color = FormCompositionRequest.color(layer.color());
            double alpha = Double.isFinite(layer.alpha()) ? Math.max(0.0D, Math.min(1.0D, layer.alpha())) : 1.0D;
            if (!type.isBlank()) result.add(new ResolvedFormComposition.AuraLayer(type,
                    Math.max(0, Math.min(31, layer.layer())), color, alpha));
            if (result.size() >= MAX_AURA_LAYERS) break;
        }
        return List.copyOf(result);
    }

    /**
     * Masks to the low 24 bits, so 0xFF123456 gives #123456 and -1 gives #FFFFFF.
     */
    private static String color(int value) {
        return String.format("#%06X", value & 0xFFFFFF);
    }

    /**
     * Null gives empty, and trimming happens before the length check, so a 100-character id with
     * maximum 96 keeps its first 96 characters.
     */
    static String bounded(String value, int maximum) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= maximum ? clean : clean.substring(0, maximum);
    }

    private static String digest(String value) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
