/*
 * Keeps, per Otherworld level, a saved record of every live entity that shares a placement id with
 * at least one other, so their payloads outlive the native cleanup that follows.
 * beforeNativeCleanup scans the level and writes rows into the shared entities compound, and
 * archived reads one row back by UUID string. The loading constructor and the save override use
 * the same entities key, so rows persist across restarts.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved archive of the payloads of Otherworld native NPC entities that share one placement id. */
public final class OtherworldNpcDuplicateArchive extends SavedData {
    private final CompoundTag entities;

    private OtherworldNpcDuplicateArchive() { this.entities = new CompoundTag(); }

    private OtherworldNpcDuplicateArchive(CompoundTag saved) { this.entities = saved.m_128469_("entities").m_6426_(); }

    public static OtherworldNpcDuplicateArchive get(ServerLevel level) {
        return level.m_8895_().m_164861_(OtherworldNpcDuplicateArchive::new,
                OtherworldNpcDuplicateArchive::new, "noea_otherworld_npc_duplicate_archive");
    }

    /**
     * When more than one live entity in the Otherworld carries the given placement id, records the saved payload of
     * each of them that is not archived yet, keyed by entity UUID.
     */
    public static void beforeNativeCleanup(ServerLevel level, String placementId) {
        if (!level.m_46472_().equals(HellService.OTHER_WORLD)) return;
        ArrayList<Entity> matches = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (placementId.equals(entity.getPersistentData().m_128461_("dmz_npc_placement_id"))) matches.add(entity);
        }
        // A single match is not a duplicate, so nothing is written and the archive is not even
        // looked up.
        if (matches.size() < 2) return;
        OtherworldNpcDuplicateArchive archive = get(level);
        for (Entity entity : matches) {
            String key = entity.m_20148_().toString();
            // Rows are never overwritten: with three matches of which one was archived earlier,
            // only the other two gain rows and the first snapshot is kept.
            if (archive.entities.m_128441_(key)) continue;
            CompoundTag row = new CompoundTag();
            CompoundTag payload = new CompoundTag();
            // If the payload call returns false the whole pass stops with an exception, but rows
            // added earlier in this loop stay in the archive.
            if (!entity.m_20223_(payload))
                throw new IllegalStateException("Cannot archive duplicate native placement entity " + key);
            row.m_128365_("entity", payload);
            row.m_128359_("placementId", placementId);
            row.m_128356_("gameTime", level.m_46467_());
            archive.entities.m_128365_(key, row);
            archive.m_77762_();
        }
    }

    public CompoundTag archived(UUID entityId) { return entities.m_128469_(entityId.toString()).m_6426_(); }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) { tag.m_128365_("entities", entities.m_6426_()); return tag; }
}
