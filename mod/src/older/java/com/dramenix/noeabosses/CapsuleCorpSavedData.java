/*
 * Keeps, in one saved-data record, the reserved or built site, the player who requested it, the
 * two NPC UUIDs and a credit flag that is set once. get always reaches the record through the
 * m_129783_ level of the server, so every caller shares it. Each change calls m_77762_. schedule
 * and clearPlacement reset the NPC UUIDs together with the site. load and m_7176_ map the same
 * fields to tag keys, and only non-null position and UUID fields are written.
 */
package com.dramenix.noeabosses;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists the single Capsule Corp placement and its NPCs. */
public final class CapsuleCorpSavedData extends SavedData {
    /**
     * The key this record is stored under; renaming it makes existing worlds load a fresh, empty
     * record.
     */
    private static final String DATA_NAME = "noeabosses_capsule_corp";

    /**
     * Null means no site; a Y of 0 means the site is reserved but not yet surveyed.
     */
    private BlockPos position;
    private boolean built;
    private UUID placementRequester;
    private boolean creatorCreditShown;
    private UUID bulmaUuid;
    private UUID formDesignerUuid;

    /**
     * Whatever level is passed in, the lookup uses the server's m_129783_ level. A missing record
     * is created empty through the no-argument constructor.
     */
    public static CapsuleCorpSavedData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(
                CapsuleCorpSavedData::load, CapsuleCorpSavedData::new, DATA_NAME);
    }

    public static CapsuleCorpSavedData load(CompoundTag tag) {
        CapsuleCorpSavedData data = new CapsuleCorpSavedData();
        // Whether a position exists is decided by the X key alone; Y and Z are read without a
        // check.
        if (tag.m_128441_("X")) {
            data.position = new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
        }
        // A missing boolean key reads as false.
        data.built = tag.m_128471_("Built");
        if (tag.m_128403_("PlacementRequester")) {
            data.placementRequester = tag.m_128342_("PlacementRequester");
        }
        data.creatorCreditShown = tag.m_128471_("CreatorCreditShown");
        if (tag.m_128403_("BulmaUuid")) {
            data.bulmaUuid = tag.m_128342_("BulmaUuid");
        }
        if (tag.m_128403_("FormDesignerUuid")) {
            data.formDesignerUuid = tag.m_128342_("FormDesignerUuid");
        }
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
        if (placementRequester != null) {
            tag.m_128362_("PlacementRequester", placementRequester);
        }
        tag.m_128379_("CreatorCreditShown", creatorCreditShown);
        if (bulmaUuid != null) {
            tag.m_128362_("BulmaUuid", bulmaUuid);
        }
        if (formDesignerUuid != null) {
            tag.m_128362_("FormDesignerUuid", formDesignerUuid);
        }
        return tag;
    }

    public BlockPos getPosition() { return position; }
    /**
     * Also requires a position, so a Built flag left set with no position reads as not built.
     */
    public boolean isBuilt() { return built && position != null; }
    public boolean isScheduled() { return position != null; }
    public UUID getBulmaUuid() { return bulmaUuid; }
    public UUID getFormDesignerUuid() { return formDesignerUuid; }
    public UUID getPlacementRequester() { return placementRequester; }

    /**
     * The requester is assigned after schedule, because schedule nulls it.
     */
    public void scheduleManual(BlockPos position, UUID requester) {
        schedule(position.m_175288_(0));
        placementRequester = requester;
        m_77762_();
    }

    public void schedule(BlockPos position) {
        placementRequester = null;
        this.position = position;
        this.built = false;
        bulmaUuid = null;
        formDesignerUuid = null;
        m_77762_();
    }

    /**
     * Keeps the NPC UUIDs and drops only the requester.
     */
    public void markBuilt(BlockPos position) {
        placementRequester = null;
        this.position = position;
        built = true;
        m_77762_();
    }

    /**
     * Unlike schedule, this leaves the requester and the NPC UUIDs untouched.
     */
    public void markBuildStarted(BlockPos position) {
        this.position = position;
        built = false;
        m_77762_();
    }

    public void clearPlacement() {
        placementRequester = null;
        position = null;
        built = false;
        bulmaUuid = null;
        formDesignerUuid = null;
        m_77762_();
    }

    /**
     * Equal values, including two nulls, return without calling m_77762_.
     */
    public void setBulmaUuid(UUID bulmaUuid) {
        if (Objects.equals(this.bulmaUuid, bulmaUuid)) return;
        this.bulmaUuid = bulmaUuid;
        m_77762_();
    }

    public void setFormDesignerUuid(UUID formDesignerUuid) {
        if (Objects.equals(this.formDesignerUuid, formDesignerUuid)) {
            return;
        }
        this.formDesignerUuid = formDesignerUuid;
        m_77762_();
    }

    /**
     * Returns true on the first call only; every later call returns false.
     */
    public boolean markCreatorCreditShown() {
        if (creatorCreditShown) return false;
        creatorCreditShown = true;
        m_77762_();
        return true;
    }
}
