/*
 * Temporarily gives a fusion partner the controller's race while both wear a Fusion Arm Band, and
 * later restores the partner's race and gender. State lives in ThreadLocals, so prepare and
 * restoreOriginalRaces must run on the same thread. ignoresPowerGap reports whether an arm-band
 * attempt is in progress on that thread.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

/** When both fusers wear a Fusion Arm Band, gives the partner the controller's race
 *  until the original race and gender are restored. */
public final class ArmBandFusionBridge {
    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> ARM_BAND_ATTEMPT =
            ThreadLocal.withInitial(() -> false);

    public static void prepare(ServerPlayer controller, ServerPlayer partner,
                               StatsData controllerStats, StatsData partnerStats) {
        if (controller == null || partner == null || controllerStats == null || partnerStats == null
                || !FusionArmBandItem.isEquipped(controller) || !FusionArmBandItem.isEquipped(partner))
            return;
        // The flag is set before the race check, so a same-race arm-band pair still ignores the
        // power gap even though no race is swapped.
        ARM_BAND_ATTEMPT.set(true);
        String controllerRace = controllerStats.getCharacter().getRaceName();
        String partnerRace = partnerStats.getCharacter().getRaceName();
        if (controllerRace == null || partnerRace == null
                || controllerRace.equalsIgnoreCase(partnerRace)) return;
        // Race and gender are saved before setRace, and restoreOriginalRaces writes both back.
        PENDING.set(new Pending(partner, partnerStats, partnerRace,
                partnerStats.getCharacter().getGender()));
        partnerStats.getCharacter().setRace(controllerRace);
    }

    public static void restoreOriginalRaces(ServerPlayer expectedPartner) {
        Pending pending = PENDING.get();
        // A call for a different partner leaves both the pending state and the flag untouched; a
        // null expected partner restores whatever is pending.
        if (pending != null && expectedPartner != null
                && !pending.partner.m_20148_().equals(expectedPartner.m_20148_())) return;
        if (pending != null) {
            com.dragonminez.common.stats.character.Character character =
                    pending.stats.getCharacter();
            character.setRace(pending.race);
            character.setGender(pending.gender);
        }
        // Both ThreadLocals are cleared even when nothing was pending, which ends the arm-band
        // attempt.
        PENDING.remove();
        ARM_BAND_ATTEMPT.remove();
    }

    public static boolean ignoresPowerGap() { return ARM_BAND_ATTEMPT.get(); }
    private record Pending(ServerPlayer partner, StatsData stats, String race, String gender) {}
    private ArmBandFusionBridge() {}
}
