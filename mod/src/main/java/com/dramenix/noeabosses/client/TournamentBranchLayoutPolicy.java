/*
 * Static rules for laying out fighter catalog branches: which parent an entry hangs from, and
 * whether a child stays in its parent's lane.
 */
package com.dramenix.noeabosses.client;

final class TournamentBranchLayoutPolicy {
    private TournamentBranchLayoutPolicy() {}

    static String resolvedParentId(String familyId, TournamentFighterCatalog.Entry entry) {
        String parent = entry == null ? "" : entry.parentFighterId();
        // Only the vegeta_late family with parent goku_end is redirected to vegeta_end. A null
        // entry yields an empty parent.
        return "vegeta_late".equals(familyId) && "goku_end".equals(parent) ? "vegeta_end" : parent;
    }

    static boolean continuesParentLane(TournamentFighterCatalog.Entry parent, TournamentFighterCatalog.Entry child) {
        if (parent == null || child == null || parent.branch() != child.branch()) return false;

        return child.branch() == TournamentFighterCatalog.Branch.BONUS_SKIN
                || child.branch() == TournamentFighterCatalog.Branch.FUSION_ABOVE
                || child.branch() == TournamentFighterCatalog.Branch.FUSION_BELOW;
    }
}
