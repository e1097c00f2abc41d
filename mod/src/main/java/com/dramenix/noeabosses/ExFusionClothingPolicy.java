/*
 * Builds the texture layers and tints for a fusion dance outfit from two participant IDs, the body
 * type and the contributor's two colors. Comparing the ID strings decides whether the contributor
 * supplies the jacket or the body layer. The same ordered pair always yields the same choice.
 */
package com.dramenix.noeabosses;

import java.util.UUID;

public final class ExFusionClothingPolicy {
    private static final String ROOT = "noeabosses:textures/entity/fusion/dance/";

    public static Style compose(UUID controller, UUID contributor, boolean female, int contributorPrimary,
            int contributorSecondary) {
        UUID safeController = controller == null ? new UUID(0L, 0L) : controller;
        UUID safeContributor = contributor == null ? new UUID(0L, 0L) : contributor;
        // Null IDs are replaced so the comparison cannot throw. The contributor wears the jacket
        // only when the controller's string sorts first.
        boolean contributorJacket = safeController.toString().compareTo(safeContributor.toString()) < 0;
        String body = ROOT + (female ? "female_body.png" : "male_body.png");
        String jacket = ROOT + (female ? "female_jacket.png" : "male_jacket.png");
        String belt = ROOT + "belt.png";
        // Masking drops the top byte and keeps only the RGB bits of each color.
        int primary = contributorPrimary & 0x00FFFFFF;
        int secondary = contributorSecondary & 0x00FFFFFF;
        // In the jacket case the layer is empty and the primary color moves to the secondary slot.
        // In the other case the mask is empty, and the slot not taking a contributor color gets
        // plain 0xFFFFFF.
        return contributorJacket
            ? new Style("", jacket, belt, 0x00FFFFFF, primary, secondary, true)
            : new Style(body, "", belt, primary, 0x00FFFFFF, secondary, false);
    }

    public record Style(String layer, String mask, String accent, int primaryTint, int secondaryTint,
            int accentTint, boolean contributorJacket) {}

    private ExFusionClothingPolicy() {}
}
