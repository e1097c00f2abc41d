// Stand-in for the host mod's world boss manager: active fights by boss key and the saved lair entries
package com.dragonminez.server.world.worldboss;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public class WorldBossManager {
    private static final Map<String, WorldBossSession> ACTIVE = new LinkedHashMap<>();

    public static WorldBossSession activeFor(ServerPlayer player) {
        for (WorldBossSession session : ACTIVE.values()) {
            if (!session.isEnded() && session.hasParticipant(player.m_20148_())) return session;
        }
        return null;
    }

    public static class Data extends SavedData {
        private static final String NAME = "dragonminez_world_bosses";

        public static class Entry {
            public BlockPos lair;
            public boolean lairResolved;
            public boolean arenaBuilt;
            public UUID bossId;
            public long nextRespawnTick;
        }

        private final Map<String, Entry> entries = new LinkedHashMap<>();

        public static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(Data::load, Data::new, NAME);
        }

        public Entry peek(String key) {
            return this.entries.get(key);
        }

        public Entry entry(String key) {
            return this.entries.computeIfAbsent(key, ignored -> new Entry());
        }

        public void markDirty() {
            m_77762_();
        }

        private static Data load(CompoundTag tag) {
            Data data = new Data();
            for (String key : tag.m_128431_()) {
                CompoundTag row = tag.m_128469_(key);
                Entry entry = data.entry(key);
                if (row.m_128441_("Lair")) entry.lair = BlockPos.m_122022_(row.m_128454_("Lair"));
                entry.lairResolved = row.m_128471_("LairResolved");
                entry.arenaBuilt = row.m_128471_("ArenaBuilt");
                if (row.m_128403_("BossId")) entry.bossId = row.m_128342_("BossId");
                entry.nextRespawnTick = row.m_128454_("NextRespawnTick");
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            this.entries.forEach((key, entry) -> {
                CompoundTag row = new CompoundTag();
                if (entry.lair != null) row.m_128356_("Lair", entry.lair.m_121878_());
                row.m_128379_("LairResolved", entry.lairResolved);
                row.m_128379_("ArenaBuilt", entry.arenaBuilt);
                if (entry.bossId != null) row.m_128362_("BossId", entry.bossId);
                row.m_128356_("NextRespawnTick", entry.nextRespawnTick);
                tag.m_128365_(key, row);
            });
            return tag;
        }
    }
}
