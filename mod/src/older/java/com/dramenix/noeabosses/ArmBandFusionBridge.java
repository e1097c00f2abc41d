/*
 * Per-thread state around one Arm Band fusion attempt. prepare runs first: it marks the attempt
 * and, when the two races differ, temporarily gives the partner the controller's race, keeping the
 * original. restoreOriginalRaces, on the same thread, puts the race back and clears both markers.
 * ignoresPowerGap reads the marker in between.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

/** Marks the race-compatibility check that is unique to the Arm Band consent path. */
public final class ArmBandFusionBridge {
    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();

    private record Pending(ServerPlayer partner, StatsData stats, String race) {}

    /**
     * Defaults to false, so threads that never called prepare get false from ignoresPowerGap.
     */
    private static final ThreadLocal<Boolean> ARM_BAND_ATTEMPT = ThreadLocal.withInitial(() -> false);

    public static void prepare(ServerPlayer controller, ServerPlayer partner,
                               StatsData controllerStats, StatsData partnerStats) {
        // If either player lacks an equipped Arm Band or any argument is null, nothing is set and
        // the attempt is treated as an ordinary fusion.
        if (controller == null || partner == null || controllerStats == null || partnerStats == null
                || !FusionArmBandItem.isEquipped(controller) || !FusionArmBandItem.isEquipped(partner)) {
            return;
        }
        ARM_BAND_ATTEMPT.set(true);

        final String controllerRace = controllerStats.getCharacter().getRaceName();
        final String partnerRace = partnerStats.getCharacter().getRaceName();
        // Races compare ignoring case, so "Saiyan" and "saiyan" count as the same race and nothing
        // is swapped.
        if (controllerRace == null || partnerRace == null || controllerRace.equalsIgnoreCase(partnerRace)) return;

        PENDING.set(new Pending(partner, partnerStats, partnerRace));
        // The partner's StatsData keeps the controller's race until restoreOriginalRaces runs on
        // this thread.
        partnerStats.getCharacter().setRace(controllerRace);
    }

    /** True while the current fusion attempt comes from two equipped Arm Bands, which skip the power-gap check. */
    public static boolean ignoresPowerGap() {
        return ARM_BAND_ATTEMPT.get();
    }

    public static void restoreOriginalRaces(ServerPlayer expectedPartner) {
        final Pending pending = PENDING.get();
        // If a different partner is passed, the method returns without restoring or clearing, and
        // both markers stay set. A null expectedPartner skips this check.
        if (pending != null && expectedPartner != null
                && !pending.partner.m_20148_().equals(expectedPartner.m_20148_())) {
            return;
        }
        if (pending != null) pending.stats.getCharacter().setRace(pending.race);
        // Both thread-locals are cleared together, so the next attempt on this thread starts from
        // false with no stored race.
        PENDING.remove();
        ARM_BAND_ATTEMPT.remove();
    }

    private ArmBandFusionBridge() {
    }
}
