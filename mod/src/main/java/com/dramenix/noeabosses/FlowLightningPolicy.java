/*
 * Decides on which beats a tier strikes lightning, and how many bolts fall at what radius; tiers
 * below SUPER_SAIYAN never strike.
 */
package com.dramenix.noeabosses;

final class FlowLightningPolicy {
    private FlowLightningPolicy() {
    }

    static Plan plan(int tier, int beat) {
        int safeTier = Math.max(FlowClashTierPolicy.NORMAL,
                Math.min(FlowClashTierPolicy.BLUE_OR_LEGENDARY, tier));
        if (safeTier < FlowClashTierPolicy.SUPER_SAIYAN) {
            return Plan.NONE;
        }
        // Strikes come every 8th, 6th or 4th beat for tiers 1, 2 and 3, and floorMod keeps
        // negative beats on the same cycle.
        int interval = safeTier >= FlowClashTierPolicy.BLUE_OR_LEGENDARY ? 4
                : safeTier >= FlowClashTierPolicy.SUPER_SAIYAN_THREE_PLUS ? 6 : 8;
        if (Math.floorMod(beat, interval) != 0) {
            return Plan.NONE;
        }
        // This gives 1, 2 or 3 bolts, and the radius works out to 3.6, 4.4 or 5.2.
        int count = safeTier >= FlowClashTierPolicy.BLUE_OR_LEGENDARY ? 3
                : safeTier >= FlowClashTierPolicy.SUPER_SAIYAN_THREE_PLUS ? 2 : 1;
        return new Plan(count, 2.8D + safeTier * 0.8D);
    }

    record Plan(int count, double radius) {
        private static final Plan NONE = new Plan(0, 0.0D);
    }
}
