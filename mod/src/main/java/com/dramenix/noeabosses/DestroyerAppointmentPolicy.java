/*
 * Decides whether a Destroyer-track player can be appointed, and builds the hint text appended
 * after training progress.
 */
package com.dramenix.noeabosses;

public final class DestroyerAppointmentPolicy {
    public enum Decision {
        INELIGIBLE,
        PROMOTE_AND_APPOINT,
        APPOINT,
        ALREADY_APPOINTED
    }

    /**
     * Rank DESTROYER returns before progress is read. Once eligible, a candidate maps to
     * PROMOTE_AND_APPOINT, an apprentice to APPOINT, and any other rank, null included, to
     * INELIGIBLE. The Restraint trial itself is never checked.
     */
    public static Decision decision(DestroyerRank rank, int trialsMask, int trainingPoints) {
        if (rank == DestroyerRank.DESTROYER) return Decision.ALREADY_APPOINTED;
        // Appointment requires the Control and Judgment trials plus Restraint-level training.
        boolean planetaryComplete = DestroyerTrial.CONTROL.completed(trialsMask)
                && DestroyerTrial.JUDGMENT.completed(trialsMask);
        boolean trained = trainingPoints >= DestroyerTrial.RESTRAINT.requiredTraining();
        if (!planetaryComplete || !trained) return Decision.INELIGIBLE;
        if (rank == DestroyerRank.CANDIDATE) return Decision.PROMOTE_AND_APPOINT;
        if (rank == DestroyerRank.APPRENTICE) return Decision.APPOINT;
        return Decision.INELIGIBLE;
    }

    public static String trainingCompletionSuffix(DestroyerRank rank, int trialsMask,
            int trainingPoints) {
        Decision decision = decision(rank, trialsMask, trainingPoints);
        if (decision == Decision.PROMOTE_AND_APPOINT) {
            return " Return to Beerus or Whis to accept apprenticeship, or meet Zeno for the final audience.";
        }
        if (decision == Decision.APPOINT) return " Audience with Zeno is now available.";
        // Without an appointment decision, the next uncompleted trial is announced only once
        // training reaches its requirement; otherwise the suffix is empty. Every non-empty suffix
        // starts with a space so it can be appended directly.
        DestroyerTrial next = DestroyerTrial.next(trialsMask);
        return next != null && trainingPoints >= next.requiredTraining()
                ? " " + next.displayName() + " is now available." : "";
    }

    private DestroyerAppointmentPolicy() {
    }
}
