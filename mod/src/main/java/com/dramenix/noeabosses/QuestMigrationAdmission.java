/*
 * Hooks for quest migration, where implementors must decide whether native migration runs and
 * every other hook defaults to false or does nothing.
 */
package com.dramenix.noeabosses;

/** Quest migration hooks; the defaults opt out of every legacy handling. */
public interface QuestMigrationAdmission {
    /**
     * The only hook without a default.
     */
    boolean noea$allowNativeQuestMigration();

    default boolean noea$ownsLegacyContract(String id) {
        return false;
    }

    default boolean noea$hasReconciledRewardClaims() {
        return false;
    }

    default boolean noea$isLegacyCanonicalMirror(String key) {
        return false;
    }

    default void noea$markLegacyCanonicalMirror(String key, String alias) {
    }
}
