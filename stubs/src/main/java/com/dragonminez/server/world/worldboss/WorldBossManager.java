// Stand-in for the host mod's world boss manager: each lair in the Otherworld is placed, built and given its boss while a player is near;
// a player who hurts the boss (one bound to a lair's key) joins its fight (one session per boss key), the fight ticks with the boss and ends with its death; saved lair entries
package com.dragonminez.server.world.worldboss;

import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.dimension.OtherworldDimension;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class WorldBossManager {
    private static final Map<String, WorldBossSession> ACTIVE = new LinkedHashMap<>();
    private static final List<WorldBossLair> LAIRS = List.of(new WorldBossLair.Janemba());
    private static final double WAKE_DISTANCE = 128.0D;
    private static final long RESPAWN_TICKS = 20L * 60L * 20L;

    public static WorldBossSession activeFor(ServerPlayer player) {
        for (WorldBossSession session : ACTIVE.values()) {
            if (!session.isEnded() && session.hasParticipant(player.m_20148_())) return session;
        }
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ServerLevel level = event.getServer().m_129880_(OtherworldDimension.OTHERWORLD);
        if (level == null) return;
        if (event.getServer().m_129921_() % 20 == 0) {
            for (WorldBossLair lair : LAIRS) tickLair(level, lair);
        }
        for (WorldBossSession session : List.copyOf(ACTIVE.values())) {
            if (!session.isEnded() && session.bossId() != null && level.m_8791_(session.bossId()) instanceof WorldBossEntity boss && boss.m_6084_()) {
                session.tick(level, boss);
            }
        }
    }

    /** The lair is placed once a player is near its column, its arena built, and its boss spawned when it has none. */
    private static void tickLair(ServerLevel level, WorldBossLair lair) {
        Data data = Data.get(level.m_7654_());
        Data.Entry entry = data.entry(lair.key());
        if (!entry.lairResolved) {
            BlockPos column = lair.pickColumn(level);
            if (column == null || !lair.isAreaLoaded(level, column)) return;
            BlockPos ground = lair.resolveGround(level, column);
            if (ground == null) return;
            entry.lair = ground;
            entry.lairResolved = true;
            data.markDirty();
        }
        if (!entry.arenaBuilt) {
            lair.buildArena(level, entry.lair);
            entry.arenaBuilt = true;
            data.markDirty();
        }
        Entity boss = entry.bossId == null ? null : level.m_8791_(entry.bossId);
        if (boss != null && boss.m_6084_() || level.m_46467_() < entry.nextRespawnTick) return;
        if (level.m_6907_().stream().anyMatch(player -> player.m_20275_(entry.lair.m_123341_(), entry.lair.m_123342_(), entry.lair.m_123343_()) < WAKE_DISTANCE * WAKE_DISTANCE)) {
            spawnBoss(level, lair, entry, data);
        }
    }

    private static void spawnBoss(ServerLevel level, WorldBossLair lair, Data.Entry entry, Data data) {
        WorldBossEntity boss = new WorldBossEntity(MainEntities.SAGA_SUPER_JANEMBA.get(), level);
        boss.setBossKey(lair.key());
        boss.m_7678_(entry.lair.m_123341_() + 0.5D, entry.lair.m_123342_(), entry.lair.m_123343_() + 0.5D, 0.0F, 0.0F);
        if (!level.m_7967_(boss)) return;
        entry.bossId = boss.m_20148_();
        data.markDirty();
        for (ServerPlayer player : level.m_6907_()) player.m_213846_(Component.m_237113_(boss.m_5446_().getString() + " has appeared in its lair!"));
    }

    /** The fight of the boss's key, started by the first hit; null when the boss may not be engaged. */
    public static WorldBossSession onBossEngaged(WorldBossEntity boss) {
        WorldBossSession session = ACTIVE.get(boss.getBossKey());
        if (session == null || session.isEnded()) {
            session = new WorldBossSession(boss.getBossKey(), boss.m_9236_().m_46467_());
            session.attachBoss(boss);
            ACTIVE.put(boss.getBossKey(), session);
        }
        return session;
    }

    @SubscribeEvent
    public static void onBossHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof WorldBossEntity boss) || boss.getBossKey().isEmpty() || !(boss.m_9236_() instanceof ServerLevel level)
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        WorldBossSession session = onBossEngaged(boss);
        if (session != null) session.join(level, player, new GeneralServerConfig.WorldBossConfig());
    }

    @SubscribeEvent
    public static void onBossDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof WorldBossEntity boss) || !(boss.m_9236_() instanceof ServerLevel level)) return;
        WorldBossSession session = ACTIVE.get(boss.getBossKey());
        if (session != null && !session.isEnded()) {
            for (ServerPlayer player : level.m_6907_()) {
                if (session.hasParticipant(player.m_20148_())) player.m_213846_(Component.m_237113_(boss.m_5446_().getString() + " is defeated!"));
            }
            session.endSession(level);
        }
        Data data = Data.get(level.m_7654_());
        Data.Entry entry = data.peek(boss.getBossKey());
        if (entry != null && boss.m_20148_().equals(entry.bossId)) {
            entry.bossId = null;
            entry.nextRespawnTick = level.m_46467_() + RESPAWN_TICKS;
            data.markDirty();
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> onPlayerLogin(player, stats));
        }
    }

    /** A fighter who comes back is told that their fight goes on. */
    public static void onPlayerLogin(ServerPlayer player, StatsData stats) {
        if (activeFor(player) != null) player.m_213846_(Component.m_237113_("Your world boss fight goes on."));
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
