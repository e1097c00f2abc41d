/*
 * Keeps one world-wide record of where the tournament stage sits and how far along it is:
 * scheduled, being built, built, needing repair, or cleared. Callers get the shared copy through
 * get. They then move it forward with schedule or scheduleManual, markBuildStarted and markBuilt,
 * and later requestRepair and completeRepair. Every mutator flags the data dirty, so m_7176_
 * writes the fields and load reads them back under the same tag keys.
 */
package com.dramenix.noeabosses;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The tournament lives in the standard Overworld data storage.
 */
public final class TournamentSavedData extends SavedData {
    private static final String DATA_NAME = "noeabosses_world_tournament";
    /**
     * A built stage whose saved StageVersion is below this reports needsStageUpgrade; markBuilt
     * stamps this value.
     */
    private static final int CURRENT_STAGE_VERSION = 3;

    private BlockPos position;
    private boolean built;
    private boolean creatorCreditShown;
    /** null = natural survey; non-null = manual configuration. */
    private UUID placementRequester;
    private boolean forcedPlacement;
    private int stageVersion;
    private boolean repairPending;
    private int protectionRevision;
    private java.util.UUID announcerUuid;

    /**
     * The passed level only leads to the server, and the data comes from the overworld's storage,
     * so every dimension shares one instance; a missing tag yields a fresh empty one.
     */
    public static TournamentSavedData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(
                TournamentSavedData::load,
                TournamentSavedData::new,
                DATA_NAME);
    }

    public static TournamentSavedData load(CompoundTag tag) {
        TournamentSavedData data = new TournamentSavedData();
        if (tag.m_128441_("X")) {
            data.position = new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
        }
        data.built = tag.m_128471_("Built");
        data.forcedPlacement = tag.m_128471_("ForcedPlacement");
        if (tag.m_128403_("PlacementRequester"))
            data.placementRequester = tag.m_128342_("PlacementRequester");
        // Absent keys read as 0 or false, so a tag lacking StageVersion and ProtectionRevision
        // gives a built stage that reports both an upgrade and a repair as pending.
        data.stageVersion = tag.m_128451_("StageVersion");
        data.repairPending = tag.m_128471_("RepairPending");
        data.protectionRevision = tag.m_128451_("ProtectionRevision");
        data.creatorCreditShown = tag.m_128471_("CreatorCreditShown");
        if (tag.m_128403_("AnnouncerUuid")) data.announcerUuid = tag.m_128342_("AnnouncerUuid");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (position != null) {
            tag.m_128405_("X", position.m_123341_());
            tag.m_128405_("Y", position.m_123342_());
            tag.m_128405_("Z", position.m_123343_());
        }
        tag.m_128379_("Built", built);
        tag.m_128379_("ForcedPlacement", forcedPlacement);
        if (placementRequester != null) tag.m_128362_("PlacementRequester", placementRequester);
        tag.m_128405_("StageVersion", stageVersion);
        tag.m_128379_("RepairPending", repairPending);
        tag.m_128405_("ProtectionRevision", protectionRevision);
        tag.m_128379_("CreatorCreditShown", creatorCreditShown);
        if (announcerUuid != null) tag.m_128362_("AnnouncerUuid", announcerUuid);
        return tag;
    }

    public BlockPos getPosition() {
        return position;
    }

    public boolean isBuilt() {
        // A built flag with no position is not treated as built.
        return built && position != null;
    }

    public boolean isScheduled() {
        return position != null;
    }

    public boolean needsStageUpgrade() {
        return isBuilt() && stageVersion < CURRENT_STAGE_VERSION;
    }

    public boolean isRepairPending() {
        // A protection revision below 1 also counts as pending; markBuilt and completeRepair both
        // set it to 1.
        return isBuilt() && (repairPending || protectionRevision < 1);
    }

    public boolean isForcedPlacement() {
        return forcedPlacement;
    }

    public UUID getPlacementRequester() {
        return placementRequester;
    }

    /** True only for a pending natural survey that has not touched terrain. */
    public boolean isUnstartedNaturalSurvey() {
        // A height of 0 marks a position that markBuildStarted has not yet replaced; any requester
        // or forced flag also rules this state out.
        return position != null && !built && position.m_123342_() == 0
                && placementRequester == null && !forcedPlacement;
    }

    public void scheduleManual(BlockPos position, UUID requester) {
        scheduleManual(position, requester, false);
    }

    /**
     * schedule clears the requester and forced flag, so they must be set after it. Unforced
     * positions go through m_175288_(0), while forced ones are stored as given.
     */
    public void scheduleManual(BlockPos position, UUID requester, boolean force) {
        schedule(force ? position : position.m_175288_(0));
        forcedPlacement = force;
        placementRequester = requester;
        this.m_77762_();
    }

    public void schedule(BlockPos position) {
        placementRequester = null;
        forcedPlacement = false;
        this.position = position;
        // Rescheduling drops build, upgrade and repair state and the announcer, but keeps
        // protectionRevision and creatorCreditShown.
        built = false;
        stageVersion = 0;
        repairPending = false;
        announcerUuid = null;
        this.m_77762_();
    }

    public void markBuildStarted(BlockPos position) {
        // Only the position moves; built stays false, so the placement is still merely scheduled.
        this.position = position;
        this.m_77762_();
    }

    public void markBuilt(BlockPos position) {
        placementRequester = null;
        forcedPlacement = false;
        this.position = position;
        // Right after building, neither needsStageUpgrade nor isRepairPending holds.
        built = true;
        stageVersion = CURRENT_STAGE_VERSION;
        protectionRevision = 1;
        repairPending = false;
        this.m_77762_();
    }

    public void requestRepair() {
        if (!isBuilt()) return;
        repairPending = true;
        this.m_77762_();
    }

    public void completeRepair() {
        if (!isRepairPending()) return;
        protectionRevision = 1;
        repairPending = false;
        this.m_77762_();
    }

    public void clearPlacement() {
        placementRequester = null;
        forcedPlacement = false;
        // Both creatorCreditShown and protectionRevision survive clearing.
        position = null;
        built = false;
        stageVersion = 0;
        repairPending = false;
        announcerUuid = null;
        this.m_77762_();
    }

    public boolean markCreatorCreditShown() {
        // Returns true only on the first call, so the caller can show the credit once per world.
        if (creatorCreditShown) return false;
        creatorCreditShown = true;
        this.m_77762_();
        return true;
    }

    public UUID getAnnouncerUuid() {
        return announcerUuid;
    }

    public void setAnnouncerUuid(UUID announcerUuid) {
        // Setting the same value, including null over null, does not mark the data dirty.
        if (Objects.equals(this.announcerUuid, announcerUuid)) return;
        this.announcerUuid = announcerUuid;
        this.m_77762_();
    }
}
