/*
 * Holds per-world rare-trait state: one CompoundTag profile per player UUID, a set of feature
 * names that are switched off, and a single mythic-owner UUID. get obtains the instance from the
 * server under the name "noea_rare_traits", building it with load or the no-argument constructor.
 * Each method that changes state calls m_77762_ after the change, and m_7176_ writes the same
 * three keys (MythicOwner, Disabled, Players) that load reads back.
 */
package com.dramenix.noeabosses;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class RareTraitsSavedData extends SavedData {
    private final Map<UUID, CompoundTag> players = new HashMap<>();
    /**
     * Only switched-off features are stored, so a feature name that was never toggled reads as
     * enabled.
     */
    private final Set<String> disabled = new HashSet<>();
    private UUID mythic;
    public static RareTraitsSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(RareTraitsSavedData::load, RareTraitsSavedData::new, "noea_rare_traits");
    }
    /**
     * Creates an empty profile on the first lookup for an id and calls m_77762_ only in that case;
     * the returned tag is the stored instance, so callers that edit it call m_77762_ themselves,
     * as RareTraitsCommands does.
     */
    public CompoundTag profile(UUID id) { return players.computeIfAbsent(id, ignored -> { m_77762_(); return new CompoundTag(); }); }
    public boolean enabled(String feature) { return !disabled.contains(feature); }
    public void enabled(String feature, boolean value) { if (value) disabled.remove(feature); else disabled.add(feature); m_77762_(); }
    public boolean ownsMythic(UUID id) { return id.equals(mythic); }
    public UUID mythicOwner() { return mythic; }
    /**
     * Succeeds when the slot is empty or already held by id; a repeat claim by the current owner
     * still returns true and calls m_77762_ again.
     */
    public boolean claimMythic(UUID id) { if (mythic != null && !id.equals(mythic)) return false; mythic = id; m_77762_(); return true; }
    public void releaseMythic(UUID id) { if (id.equals(mythic)) { mythic=null; m_77762_(); } }
    public static RareTraitsSavedData load(CompoundTag tag) {
        RareTraitsSavedData data = new RareTraitsSavedData();
        if (tag.m_128403_("MythicOwner")) data.mythic = tag.m_128342_("MythicOwner");
        for (Tag value : tag.m_128437_("Disabled", 8)) data.disabled.add(value.m_7916_());
        // Player entries without an Id are skipped, and each profile is kept as the result of
        // m_6426_ on the stored Profile tag.
        for (Tag value : tag.m_128437_("Players", 10)) { CompoundTag entry = (CompoundTag) value; if (entry.m_128403_("Id")) data.players.put(entry.m_128342_("Id"), entry.m_128469_("Profile").m_6426_()); }
        return data;
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        if (mythic != null) tag.m_128362_("MythicOwner", mythic);
        // Sorting the flags and, below, the players by UUID gives the same written order on every
        // save, whatever the HashSet and HashMap iteration order.
        ListTag flags = new ListTag(); disabled.stream().sorted().forEach(f -> flags.add(StringTag.m_129297_(f))); tag.m_128365_("Disabled", flags);
        ListTag list = new ListTag();
        players.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            CompoundTag entry = new CompoundTag(); entry.m_128362_("Id", e.getKey()); entry.m_128365_("Profile", e.getValue().m_6426_()); list.add(entry);
        });
        tag.m_128365_("Players", list); return tag;
    }
}
