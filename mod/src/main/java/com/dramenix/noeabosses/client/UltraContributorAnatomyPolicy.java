/*
 * Decides, for a fusion in the ultra appearance, which race-specific anatomy overlays a renderer
 * should draw for one race. exactAnatomyAvailable gates the overlay checks: it needs data, both
 * fusionRecovery and ultraFusionAppearance, and a matching contributor (a Cell contributor for
 * bioandroid, cooler for frostdemon, buu or majin for majin). The head, body and general overlay
 * checks then compare the normalized race with the fusion's visual race, and usually skip an
 * overlay when the base model already shows that race.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.FusionContributorIdentityPolicy;
import com.dramenix.noeabosses.V090Data;

public final class UltraContributorAnatomyPolicy {
    private UltraContributorAnatomyPolicy() {}

    public static boolean renderGenericSecondary(V090Data data, String race) {
        if (data != null && data.fusionRecovery && data.ultraFusionAppearance) return false;
        // Reached only when data is null or one of the two flags is off, where
        // exactAnatomyAvailable returns false, so this yields true.
        return !exactAnatomyAvailable(data, race);
    }

    /**
     * A head overlay is valid only when the head visual race (or, if unset, the visual
     * race) matches the given race.
     */
    public static boolean renderExactHeadOverlay(V090Data data, String race) {
        return data != null && renderExactHeadOverlay(
                data, race, data.fusionVisualRace, data.fusionHeadVisualRace);
    }

    public static boolean renderExactHeadOverlay(V090Data data, String race, String visualRace,
            String headVisualRace) {
        if (!exactAnatomyAvailable(data, race)) return false;
        String target = V090Data.normalizeId(race);
        String hairOwner = V090Data.normalizeId(headVisualRace);
        // The head visual race wins; a blank one falls back to the general visual race.
        if (hairOwner.isBlank()) hairOwner = V090Data.normalizeId(visualRace);
        if (!target.equals(hairOwner)) return false;
        // Cooler's frost demon anatomy also shows when Frieza is a contributor.
        if ("frostdemon".equals(target)
                && containsIdentity(data, "cooler")
                && (containsIdentity(data, "frieza") || containsIdentity(data, "freeza"))) return true;
        // Example: race frostdemon, head race frostdemon, visual race saiyan passes the owner
        // check and returns true here; with visual race frostdemon it returns false unless the
        // cooler-plus-frieza case above applied.
        return !target.equals(V090Data.normalizeId(visualRace));
    }

    public static boolean renderExactBodyOverlay(V090Data data, String race) {
        return data != null && renderExactBodyOverlay(data, race, data.fusionVisualRace);
    }

    /** Only the bio-android anatomy uses a separate body overlay. */
    public static boolean renderExactBodyOverlay(V090Data data, String race, String visualRace) {
        if (!exactAnatomyAvailable(data, race)) return false;
        String target = V090Data.normalizeId(race);
        return "bioandroid".equals(target)
                && !target.equals(V090Data.normalizeId(visualRace));
    }

    public static boolean renderExactOverlay(V090Data data, String race) {
        if (!exactAnatomyAvailable(data, race)) return false;
        String target = V090Data.normalizeId(race);
        if ("frostdemon".equals(target)
                && containsIdentity(data, "cooler")
                && (containsIdentity(data, "frieza") || containsIdentity(data, "freeza"))) return true;
        // Same rule as the head check, but compared only with fusionVisualRace, with no head race
        // step.
        return !target.equals(V090Data.normalizeId(data.fusionVisualRace));
    }

    public static boolean exactAnatomyAvailable(V090Data data, String race) {
        // Every overlay check depends on this gate, so clearing either flag hides all exact
        // anatomy.
        if (data == null || !data.fusionRecovery || !data.ultraFusionAppearance) return false;
        String target = V090Data.normalizeId(race);
        if ("bioandroid".equals(target)) {
            return FusionContributorIdentityPolicy.hasCellContributor(data);
        }
        if ("frostdemon".equals(target)) return containsIdentity(data, "cooler");
        if ("majin".equals(target)) {
            return containsIdentity(data, "buu") || containsIdentity(data, "majin");
        }
        return false;
    }

    public static boolean containsIdentity(V090Data data, String fragment) {
        // Precondition: data is non-null, which the overlay checks ensure by calling
        // exactAnatomyAvailable first. The master id comes first, then a comma and each
        // contributor id. The test is a plain substring search, so a fragment matches inside any
        // id or across a comma.
        StringBuilder identity = new StringBuilder(V090Data.normalizeId(data.activeFusionMaster));
        if (data.ultraContributorIds != null && !data.ultraContributorIds.isBlank()) {
            for (String contributor : data.ultraContributorIds.split(",")) {
                identity.append(',').append(V090Data.normalizeId(contributor));
            }
        }
        return identity.toString().contains(V090Data.normalizeId(fragment));
    }
}
