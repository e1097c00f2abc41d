/*
 * Keeps the tournament arena's persistent state: position, built flag, placement requester, stage
 * version, repair flag, creator-credit flag and announcer UUID. get resolves one shared record
 * through the server, loading it with load or creating it empty, and m_7176_ writes the same keys
 * that load reads. The mutators follow a lifecycle of schedule or scheduleManual, then
 * markBuildStarted, then markBuilt, then requestRepair and completeRepair, and clearPlacement
 * wipes everything. Each change marks the record dirty through m_77762_, and built and repair
 * status are reported only while a position exists.
 */
package com.dramenix.noeabosses;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class TournamentSavedData extends SavedData {
    private static final String DATA_NAME = "noeabosses_world_tournament";
    /**
     * Saves without StageVersion read 0, so a built arena from such a save reports
     * needsStageUpgrade until markBuilt stamps 3.
     */
    private static final int CURRENT_STAGE_VERSION = 3;

    private BlockPos position;
    private boolean built;
    private UUID placementRequester;
    private int stageVersion;
    private boolean repairPending;
    private boolean creatorCreditShown;
    private UUID announcerUuid;

    public static TournamentSavedData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        // Always goes through the server's m_129783_ level, so callers in any level share this one
        // record.
        return overworld.m_8895_().m_164861_(TournamentSavedData::load, TournamentSavedData::new, DATA_NAME);
    }

    public static TournamentSavedData load(CompoundTag tag) {
        TournamentSavedData data = new TournamentSavedData();
        // Position is read only when X exists; other absent keys read as 0 or false.
        if (tag.m_128441_("X")) {
            data.position = new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
        }
        data.built = tag.m_128471_("Built");
        if (tag.m_128403_("PlacementRequester")) data.placementRequester = tag.m_128342_("PlacementRequester");
        data.stageVersion = tag.m_128451_("StageVersion");
        data.repairPending = tag.m_128471_("RepairPending");
        data.creatorCreditShown = tag.m_128471_("CreatorCreditShown");
        if (tag.m_128403_("AnnouncerUuid")) data.announcerUuid = tag.m_128342_("AnnouncerUuid");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (this.position != null) {
            tag.m_128405_("X", this.position.m_123341_());
            tag.m_128405_("Y", this.position.m_123342_());
            tag.m_128405_("Z", this.position.m_123343_());
        }
        tag.m_128379_("Built", this.built);
        if (this.placementRequester != null) tag.m_128362_("PlacementRequester", this.placementRequester);
        tag.m_128405_("StageVersion", this.stageVersion);
        tag.m_128379_("RepairPending", this.repairPending);
        tag.m_128379_("CreatorCreditShown", this.creatorCreditShown);
        if (this.announcerUuid != null) tag.m_128362_("AnnouncerUuid", this.announcerUuid);
        return tag;
    }

    public BlockPos getPosition() {
        return this.position;
    }

    public boolean isBuilt() {
        // Requires a position as well as the flag, so a cleared placement never reports built.
        return this.built && this.position != null;
    }

    public boolean isScheduled() {
        return this.position != null;
    }

    public boolean needsStageUpgrade() {
        return this.isBuilt() && this.stageVersion < CURRENT_STAGE_VERSION;
    }

    public boolean isRepairPending() {
        return this.isBuilt() && this.repairPending;
    }

    public UUID getPlacementRequester() {
        return this.placementRequester;
    }

    public void scheduleManual(BlockPos position, UUID requester) {
        this.schedule(position.m_175288_(0));
        // Set after schedule because schedule clears placementRequester; the reverse order would
        // lose it.
        this.placementRequester = requester;
        this.m_77762_();
    }

    public void schedule(BlockPos position) {
        this.placementRequester = null;
        this.position = position;
        this.built = false;
        this.stageVersion = 0;
        this.repairPending = false;
        this.announcerUuid = null;
        this.m_77762_();
    }

    /**
     * Records the build position only; built stays false until markBuilt.
     */
    public void markBuildStarted(BlockPos position) {
        this.position = position;
        this.m_77762_();
    }

    public void markBuilt(BlockPos position) {
        this.placementRequester = null;
        this.position = position;
        this.built = true;
        this.stageVersion = CURRENT_STAGE_VERSION;
        this.repairPending = false;
        this.m_77762_();
    }

    public void requestRepair() {
        // Ignored unless built, so a scheduled but unbuilt arena cannot become repair-pending.
        if (!this.isBuilt()) return;
        this.repairPending = true;
        this.m_77762_();
    }

    public void completeRepair() {
        if (!this.repairPending) return;
        this.repairPending = false;
        this.m_77762_();
    }

    public void clearPlacement() {
        this.placementRequester = null;
        this.position = null;
        this.built = false;
        this.stageVersion = 0;
        this.repairPending = false;
        this.announcerUuid = null;
        this.m_77762_();
    }

    public boolean markCreatorCreditShown() {
        // Returns true only the first time, letting callers show the credit once per save.
        if (this.creatorCreditShown) return false;
        this.creatorCreditShown = true;
        this.m_77762_();
        return true;
    }

    public UUID getAnnouncerUuid() {
        return this.announcerUuid;
    }

    public void setAnnouncerUuid(UUID announcerUuid) {
        // Objects.equals covers nulls, and an unchanged value skips marking the record dirty.
        if (Objects.equals(this.announcerUuid, announcerUuid)) return;
        this.announcerUuid = announcerUuid;
        this.m_77762_();
    }
}
