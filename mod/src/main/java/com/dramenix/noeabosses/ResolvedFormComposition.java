/*
 * Immutable result of resolving a form composition: a status, a message for the player, the layer
 * keys, the resolved appearance, aura, mechanics and drains, any conflicts, a signature and a
 * shadow flag. The compact constructors turn null lists and strings into empty ones. They copy
 * lists with List.copyOf, so later changes to the caller's lists do not reach the record.
 * Appearance, aura, mechanics and drains are stored as given and may be null.
 */
package com.dramenix.noeabosses;

import java.util.List;

public record ResolvedFormComposition(Status status, String playerMessage, List<String> layerKeys,
                                      Appearance appearance, Aura aura, FormCompositionRequest.Mechanics mechanics,
                                      FormCompositionRequest.RuntimeDrains runtimeDrains, List<Conflict> conflicts,
                                      String signature, boolean shadowMode) {

    public ResolvedFormComposition {
        layerKeys = List.copyOf(layerKeys == null ? List.of() : layerKeys);
        conflicts = List.copyOf(conflicts == null ? List.of() : conflicts);
        signature = signature == null ? "" : signature;
        playerMessage = playerMessage == null ? "" : playerMessage;
    }

    /**
     * True only for ACCEPTED; UNSUPPORTED and REJECTED both give false.
     */
    public boolean accepted() {
        return status == Status.ACCEPTED;
    }

    public enum Status { ACCEPTED, UNSUPPORTED, REJECTED }

    public record Appearance(String race, String gender, int bodyType, String customModel, String hairGeometry,
                             String hairColor, String eye1Color, String eye2Color, String skin1Color,
                             String skin2Color, String skin3Color, String extraFormLayer, String extraFormColor,
                             String tintColor, double tintIntensity, String racePartsProfile, String physique,
                             FormCompositionRequest.Scale3 modelScale, double physicalScale,
                             String clothingOwner, String fusionOutfit, boolean temporaryFusionProjection) {}

    public record Aura(String type, int layer, String color, String extraType, int extraLayer, String extraColor,
                       boolean lightning, String lightningColor, String particleProfile, List<AuraLayer> layers) {
        /**
         * Applies the same null-to-empty, copied-list rule to the aura layers as the outer record
         * does to its lists.
         */
        public Aura {
            layers = List.copyOf(layers == null ? List.of() : layers);
        }
    }

    public record AuraLayer(String type, int layer, String color, double alpha) {}

    /**
     * Fills null fields with defaults: code "invalid", a generic invalid-composition message, and
     * empty layer names, so readers of a Conflict never get null.
     */
    public record Conflict(String code, String message, String firstLayer, String secondLayer) {
        public Conflict {
            code = code == null ? "invalid" : code;
            message = message == null ? "The requested composition is invalid." : message;
            firstLayer = firstLayer == null ? "" : firstLayer;
            secondLayer = secondLayer == null ? "" : secondLayer;
        }
    }
}
