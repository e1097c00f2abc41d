/*
 * Persists one Capsule Corp record in the overworld's saved data: its position, whether it is
 * built, who asked for a manual placement and whether it was forced, a one-time creator-credit
 * flag and the UUIDs of two resident NPCs. get always resolves the overworld's storage, so every
 * dimension shares one instance, read through load or created empty under DATA_NAME. A placement
 * moves from schedule or scheduleManual through markBuildStarted to markBuilt, and clearPlacement
 * resets everything except the credit flag. Every mutator ends with m_77762_, and the save method
 * writes the same keys that load reads.
 */
package com.dramenix.noeabosses;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld-wide record of the Capsule Corp placement, build state and its resident NPCs.
 */
public final class CapsuleCorpSavedData extends SavedData {
    private static final String DATA_NAME = "noeabosses_capsule_corp";

    /**
     * Null means nothing is scheduled; isScheduled and isBuilt both depend on it.
     */
    private BlockPos position;
    private boolean built;
    private UUID placementRequester;
    private boolean forcedPlacement;
    private boolean creatorCreditShown;
    private UUID bulmaUuid;
    private UUID formDesignerUuid;

    public static CapsuleCorpSavedData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(CapsuleCorpSavedData::load,
                CapsuleCorpSavedData::new, DATA_NAME);
    }

    public static CapsuleCorpSavedData load(CompoundTag tag) {
        CapsuleCorpSavedData data = new CapsuleCorpSavedData();
        // Position is restored only when X exists; the save method writes X, Y and Z together, so
        // a tag without X leaves position null.
        if (tag.m_128441_("X")) {
            data.position = new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
        }
        data.built = tag.m_128471_("Built");
        data.forcedPlacement = tag.m_128471_("ForcedPlacement");
        // UUIDs are read only when their key is present, so an absent key leaves the field null.
        if (tag.m_128403_("PlacementRequester")) {
            data.placementRequester = tag.m_128342_("PlacementRequester");
        }
        data.creatorCreditShown = tag.m_128471_("CreatorCreditShown");
        if (tag.m_128403_("BulmaUuid")) data.bulmaUuid = tag.m_128342_("BulmaUuid");
        if (tag.m_128403_("FormDesignerUuid")) data.formDesignerUuid = tag.m_128342_("FormDesignerUuid");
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
        if (placementRequester != null) {
            tag.m_128362_("PlacementRequester", placementRequester);
        }
        tag.m_128379_("CreatorCreditShown", creatorCreditShown);
        if (bulmaUuid != null) tag.m_128362_("BulmaUuid", bulmaUuid);
        if (formDesignerUuid != null) tag.m_128362_("FormDesignerUuid", formDesignerUuid);
        return tag;
    }

    public BlockPos getPosition() { return position; }
    /**
     * A true built flag with no position still reports false.
     */
    public boolean isBuilt() { return built && position != null; }
    /**
     * True whenever a position exists, including after markBuilt, so on its own it does not mean
     * the build is still pending.
     */
    public boolean isScheduled() { return position != null; }
    public UUID getBulmaUuid() { return bulmaUuid; }
    public UUID getFormDesignerUuid() { return formDesignerUuid; }
    public boolean isForcedPlacement() { return forcedPlacement; }
    public UUID getPlacementRequester() { return placementRequester; }

    public void scheduleManual(BlockPos position, UUID requester) {
        scheduleManual(position, requester, false);
    }

    /** Unforced placements drop the height to y = 0; forced ones keep the exact position. */
    public void scheduleManual(BlockPos position, UUID requester, boolean force) {
        // schedule clears the requester and forced flag, so both must be set after it. For
        // example, (120, 74, -30) unforced is stored as (120, 0, -30).
        schedule(force ? position : position.m_175288_(0));
        forcedPlacement = force;
        placementRequester = requester;
        m_77762_();
    }

    public void schedule(BlockPos position) {
        placementRequester = null;
        forcedPlacement = false;
        this.position = position;
        this.built = false;
        this.bulmaUuid = null;
        this.formDesignerUuid = null;
        m_77762_();
    }

    /**
     * Clears the requester and forced flag but keeps both NPC UUIDs, unlike schedule.
     */
    public void markBuilt(BlockPos position) {
        placementRequester = null;
        forcedPlacement = false;
        this.position = position;
        this.built = true;
        m_77762_();
    }

    /**
     * Keeps the requester, forced flag and NPC UUIDs, which schedule would reset.
     */
    public void markBuildStarted(BlockPos position) {
        this.position = position;
        this.built = false;
        m_77762_();
    }

    /**
     * creatorCreditShown is left untouched, so the credit survives a cleared or moved placement.
     */
    public void clearPlacement() {
        placementRequester = null;
        forcedPlacement = false;
        position = null;
        built = false;
        bulmaUuid = null;
        formDesignerUuid = null;
        m_77762_();
    }

    public void setBulmaUuid(UUID bulmaUuid) {
        // An unchanged value, including null replaced by null, returns without calling m_77762_.
        if (Objects.equals(this.bulmaUuid, bulmaUuid)) return;
        this.bulmaUuid = bulmaUuid;
        m_77762_();
    }

    public void setFormDesignerUuid(UUID formDesignerUuid) {
        if (Objects.equals(this.formDesignerUuid, formDesignerUuid)) return;
        this.formDesignerUuid = formDesignerUuid;
        m_77762_();
    }

    /**
     * Returns true only on the first call for this record; no placement method ever resets the
     * flag.
     */
    public boolean markCreatorCreditShown() {
        if (creatorCreditShown) return false;
        creatorCreditShown = true;
        m_77762_();
        return true;
    }
}
