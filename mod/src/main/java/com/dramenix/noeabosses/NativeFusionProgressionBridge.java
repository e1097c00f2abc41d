/*
 * Keeps a revisioned record of a two-person fusion's progression in each contributor's saved stats
 * so it can be restored to them later. checkpoint builds the record from the online controller's
 * fused overlay and base techniques, gives it a revision, and merges it into each eligible
 * snapshot and the recovery ledger. Before that, prepareRecovery reconciles each online,
 * unrecovered participant's snapshot with its personal ledger copy through
 * selectRecoveryProgression. reconcileParticipant applies a stored overlay to live stats.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.FusedData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class NativeFusionProgressionBridge {
    public static final String KEY = "NoeaDmz22FusionProgression";
    static final String REVISION = "Revision";


    /**
     * A record counts only with schema 1, a Controller UUID, Overlay and ControllerTechniques
     * entries of the expected tag type, and a Revision that is either absent or a non-negative
     * value of the expected type; anything else is treated as unknown, not upgraded.
     */
    static boolean readable(CompoundTag record) {
        return record.m_128425_("Schema", 3) && record.m_128451_("Schema") == 1 && record.m_128403_("Controller")
                && record.m_128425_("Overlay", 10) && record.m_128425_("ControllerTechniques", 10) && (!record.m_128441_(REVISION)
                || record.m_128425_(REVISION, 4) && record.m_128454_(REVISION) >= 0L);
    }

    /**
     * Compares only the four content entries and ignores Revision and extra keys, so records
     * written at different revisions can still count as the same progression.
     */
    static boolean sameProgression(CompoundTag first, CompoundTag second) {
        for (String key : List.of("Schema", "Controller", "Overlay", "ControllerTechniques"))
            if (!Objects.equals(first.m_128423_(key), second.m_128423_(key))) return false;
        return true;
    }

    /**
     * Throws when either non-empty record is unreadable or names another controller; a missing
     * Revision reads as 0, e.g. world at 3 and personal at 5 gives the world copy overlaid with
     * every personal key, while world at 5 and personal at 3 returns the world copy unchanged.
     */
    static CompoundTag selectRecoveryProgression(CompoundTag world, CompoundTag personal, UUID controller) {
        for (CompoundTag record : List.of(world, personal)) if (!record.m_128456_()
                && (!readable(record) || !controller.equals(record.m_128342_("Controller"))))
            throw new IllegalArgumentException("unknown or conflicting native progression checkpoint");
        if (personal.m_128456_()) return world.m_6426_();
        long savedRevision = world.m_128454_(REVISION);
        long personalRevision = personal.m_128454_(REVISION);
        // Equal revisions with different content cannot be ordered, so the conflict is reported
        // instead of picking a side.
        if (!world.m_128456_() && savedRevision == personalRevision && !sameProgression(world, personal))
            throw new IllegalArgumentException("equally dated native progression checkpoints disagree");
        CompoundTag selected = world.m_6426_();
        // Personal keys are deep-copied over the world copy, so world keys absent from the
        // personal record survive.
        if (world.m_128456_() || personalRevision > savedRevision) for (String key : personal.m_128431_())
            selected.m_128365_(key, personal.m_128423_(key).m_6426_());
        return selected;
    }

    /**
     * Returns an empty string on success or a reason otherwise; the snapshot tag is rewritten and
     * the saved data flagged only when the selected record differs.
     */
    static String prepareRecovery(ServerPlayer player, FusionSessionSavedData.Session session,
            FusionParticipantSnapshot snapshot) {
        CompoundTag stats = snapshot.stats();
        // A key that is present but not a readable compound is rejected here, before the read
        // below would see it as an empty tag.
        if (stats.m_128441_(KEY) && (!stats.m_128425_(KEY, 10) || !readable(stats.m_128469_(KEY))))
            return "unknown native progression checkpoint";
        CompoundTag personal = FusionRecoveryLedger.matchingProgression(player, session, snapshot);
        if (personal == null) return "unknown or conflicting personal progression checkpoint";
        try {
            CompoundTag selected = selectRecoveryProgression(stats.m_128469_(KEY), personal, session.controller());
            if (!selected.equals(stats.m_128469_(KEY))) {
                stats.m_128365_(KEY, selected);
                FusionSessionSavedData.get(player.m_284548_()).changed();
            }
            return "";
        } catch (IllegalArgumentException conflict) {
            return conflict.getMessage();
        }
    }

    /**
     * Does nothing for permanent sessions, sessions without exactly two contributors, or when the
     * controller is offline, has no fused data, or is linked to another fusion session.
     */
    public static void checkpoint(MinecraftServer server, FusionSessionSavedData.Session session) {
        if (session == null || session.permanent() || session.contributors().size() != 2) return;
        var leader = server.m_6846_().m_11259_(session.controller());
        StatsData stats = leader == null ? null : StatsProvider.get(StatsCapability.INSTANCE, leader).orElse(null);
        if (stats == null || stats.getFusedData() == null) return;
        if (!session.id().toString().equals(V090Data.get(leader).fusionSessionId)) return;
        // One failed recovery preparation returns before any record is built or written.
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            var participant = server.m_6846_().m_11259_(snapshot.uuid());
            if (participant != null && !session.recovered(session.contributorUuids().indexOf(snapshot.uuid()))
                    && !prepareRecovery(participant, session, snapshot).isEmpty()) return;
        }
        CompoundTag record = new CompoundTag();
        record.m_128405_("Schema", 1);
        record.m_128362_("Controller", session.controller());
        record.m_128365_("Overlay", stats.getFusedData().save());
        record.m_128365_("ControllerTechniques", stats.getBaseTechniques().save());
        // Revision becomes the highest readable one among contributors; same is true when a record
        // at that highest revision already matches, and a higher revision found later resets it.
        long revision = 0L;
        boolean same = false;
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            CompoundTag old = snapshot.stats().m_128469_(KEY);
            if (!readable(old)) continue;
            if (old.m_128454_(REVISION) > revision) {
                revision = old.m_128454_(REVISION);
                same = false;
            }
            if (old.m_128454_(REVISION) == revision && sameProgression(old, record)) same = true;
        }
        // E.g. revisions 2 and 4 with no match write 5, while a match at 4 keeps 4; an unmatched
        // record at Long.MAX_VALUE cannot be incremented, so nothing is written.
        if (!same && revision == Long.MAX_VALUE) return;
        record.m_128356_(REVISION, same ? revision : revision + 1L);
        boolean changed = false;
        for (int i = 0; i < session.contributors().size(); i++) {
            FusionParticipantSnapshot snapshot = session.contributors().get(i);
            // NPC snapshots and recovered contributors are skipped, and an unreadable existing
            // record is kept rather than overwritten.
            if (snapshot.npc() || session.recovered(i)) continue;
            if (snapshot.stats().m_128441_(KEY) && (!snapshot.stats()
                    .m_128425_(KEY, 10) || !readable(snapshot.stats().m_128469_(KEY)))) continue;
            // Merging onto a copy of the old record keeps its extra keys while replacing the five
            // record entries.
            CompoundTag merged = snapshot.stats().m_128469_(KEY).m_6426_();
            for (String key : record.m_128431_()) merged.m_128365_(key, record.m_128423_(key).m_6426_());
            if (!merged.equals(snapshot.stats().m_128469_(KEY))) {
                snapshot.stats().m_128365_(KEY, merged);
                changed = true;
            }
            var participant = server.m_6846_().m_11259_(snapshot.uuid());
            if (participant != null)
                FusionRecoveryLedger.checkpointNativeProgression(participant, session, snapshot);
        }
        if (changed) FusionSessionSavedData.get(server.m_129783_()).changed();
    }
    /**
     * Works on a scratch StatsData holding copies of the base techniques and both mastery sets;
     * only those three parts are copied back, so other changes reconcileInto makes to the scratch
     * object are dropped.
     */
    static void reconcileParticipant(StatsData current, FusionParticipantSnapshot snapshot) {
        CompoundTag record = snapshot.stats().m_128469_(KEY);
        if (!readable(record)) return;
        FusedData overlay = FusedData.fromTag(record.m_128469_("Overlay"));
        if (overlay == null) return;
        StatsData recipient = new StatsData(null);
        recipient.getBaseTechniques().load(current.getBaseTechniques().save());
        recipient.getCharacter().getBaseFormMasteries().load(current.getCharacter().getBaseFormMasteries().save());
        recipient.getCharacter().getBaseStackFormMasteries().load(current.getCharacter().getBaseStackFormMasteries().save());
        // For the other contributor a detached controller is rebuilt from the recorded
        // ControllerTechniques, and the scratch copy is passed as the second target.
        if (snapshot.uuid().equals(record.m_128342_("Controller"))) {
            overlay.reconcileInto(recipient, null);
        } else {
            StatsData detachedController = new StatsData(null);
            detachedController.getBaseTechniques().load(record.m_128469_("ControllerTechniques"));
            overlay.reconcileInto(detachedController, recipient);
        }
        current.getBaseTechniques().load(recipient.getBaseTechniques().save());
        current.getCharacter().getBaseFormMasteries().load(recipient.getCharacter().getBaseFormMasteries().save());
        current.getCharacter().getBaseStackFormMasteries().load(recipient.getCharacter().getBaseStackFormMasteries().save());
    }
    private NativeFusionProgressionBridge() {}
}
