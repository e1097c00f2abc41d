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

public final class HellPunishment extends SavedData {

        // player → kills recorded since entering. Present == in punishment.
        private final Map<UUID, Integer> kills = new HashMap<>();
        // players that died while in punishment. The key stays once queued, so every later
        // respawn still counts as a revival. Cleared on redemption.
        private final Set<UUID> dead = new HashSet<>();

        /** The punishment state for {@code server}'s overworld. */
        public static HellPunishment get(MinecraftServer server) {
                return server.m_129783_().m_8895_()
                                .m_164861_(HellPunishment::load, HellPunishment::new, "noea_hell_punishment");
        }

        public boolean active(UUID id) {
                return kills.containsKey(id);
        }

        public int kills(UUID id) {
                return kills.getOrDefault(id, 0);
        }

        /** Queues {@code id} into damned rebirth for their next respawn. */
        public void markDead(UUID id) {
                if (dead.add(id))
                        m_77762_();
        }

        /** True when the player is alive and was marked dead; the entry is kept. */
        public boolean revived(UUID id, boolean alive) {
                return alive && dead.contains(id);
        }

        /** Enters {@code id} into punishment; kills start counting at zero. No-op if already in. */
        public void enter(UUID id) {
                if (kills.putIfAbsent(id, 0) == null)
                        m_77762_();
        }

        /** Clamped credit: count never exceeds {@code required}; 0 if not in punishment. */
        public int credit(UUID id, int required) {
                if (!active(id))
                        return 0;
                int count = Math.min(required, kills(id) + 1);
                if (count != kills(id)) {
                        kills.put(id, count);
                        m_77762_();
                }
                return count;
        }

        public boolean cleared(UUID id, int required) {
                return active(id) && kills(id) >= required;
        }

        /** Redeems {@code id} wholesale — punishment, kills, and any pending revival go together. */
        public void leave(UUID id) {
                dead.remove(id);
                if (kills.remove(id) != null)
                        m_77762_();
        }

        public static HellPunishment load(CompoundTag tag) {
                HellPunishment d = new HellPunishment();
                CompoundTag n = tag.m_128469_("Players");
                for (String key : n.m_128431_()) {
                        try {
                                d.kills.put(UUID.fromString(key), Math.max(0, n.m_128451_(key)));
                        } catch (IllegalArgumentException ignored) {
                        }
                }
                // 8 = string tag type
                for (Tag value : tag.m_128437_("Dead", 8)) {
                        try {
                                d.dead.add(UUID.fromString(value.m_7916_()));
                        } catch (IllegalArgumentException ignored) {
                        }
                }
                return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
                CompoundTag n = new CompoundTag();
                kills.forEach((id, count) -> n.m_128405_(id.toString(), count));
                tag.m_128365_("Players", n);
                ListTag list = new ListTag();
                dead.forEach(id -> list.add(StringTag.m_129297_(id.toString())));
                tag.m_128365_("Dead", list);
                return tag;
        }
}
