/*
 * Resolves which master's sparring wins gate a fusion with a given partner, then checks or
 * describes that gate against a player's V090Data. Both unlocked and requirement call
 * requiredMaster. An empty master from it means the fusion has no gate.
 */
package com.dramenix.noeabosses;

/** Shared NPC fusion eligibility rule. */
public final class NpcFusionEligibility {

    public static String requiredMaster(String partnerId) {
        String id = V090Data.normalizeId(partnerId);
        // A partner that is itself a master you can spar with, other than the tournament entry,
        // gates its own fusion.
        if (!"tournament".equals(id) && SparringRoster.canSparWith(id)) return id;

        SparringRoster.Fighter entry = FusionRoster.get(id);
        // Ids missing from FusionRoster that contain a colon are matched by entity type against
        // tournament fighters with no style.
        if (entry == null && id.contains(":")) {
            entry = SparringRoster.forMaster("tournament").stream()
                    .filter(candidate -> candidate.style().isEmpty()
                            && candidate.entityType().toString().equals(id))
                    .findFirst()
                    .orElse(null);
        }
        // An empty string means no master gates this partner.
        return entry != null && !"tournament".equals(entry.master())
                && SparringRoster.canSparWith(entry.master())
                ? entry.master() : "";
    }

    public static boolean unlocked(V090Data data, String partnerId) {
        String master = requiredMaster(partnerId);
        // If the configured count were 3, then 3 wins would unlock the fusion and 2 would not.
        return master.isEmpty()
                || data.winsFor(master) >= V090Config.REQUIRED_MASTER_WINS.get();
    }

    public static String requirement(V090Data data, String partnerId) {
        String master = requiredMaster(partnerId);
        // The message shows current and required wins together, for example "(2/3)" if the
        // required count were 3.
        return "Fusion with " + master + " requires "
                + V090Config.REQUIRED_MASTER_WINS.get()
                + " completed sparring wins against that master ("
                + data.winsFor(master) + "/"
                + V090Config.REQUIRED_MASTER_WINS.get() + ").";
    }

    private NpcFusionEligibility() {}
}
