package com.dramenix.noeabosses;

import java.util.List;

/** Result of a shadow comparison; equivalent exactly when no mismatches were recorded. */
public record FormCompositionShadowComparison(
        boolean equivalent,
        int checkedChannels,
        List<String> mismatches
) {
    public FormCompositionShadowComparison {
        mismatches = List.copyOf(mismatches == null ? List.of() : mismatches);
        equivalent = mismatches.isEmpty();
        checkedChannels = Math.max(0, checkedChannels);
    }
}
