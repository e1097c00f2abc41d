package com.dramenix.noeabosses;

import com.dramenix.noeabosses.mixin.NativeJanembaContributionAccessor;
import com.dramenix.noeabosses.mixin.NativeJanembaManagerAccessor;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;
import com.dragonminez.server.world.worldboss.WorldBossManager;
import com.dragonminez.server.world.worldboss.WorldBossSession;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Carries a native Janemba fight across a server restart. While the fight runs, the boss's save
 * data holds a recovery record (see {@link JanembaRecoveryCodec}): the session's start, scaling,
 * participants and revive progress and the contribution board. A boss loaded with an active
 * record waits, frozen and closed to new sessions, until one of its recorded fighters is back in
 * its level; the time spent waiting is not counted. The first session that attaches to it then
 * gets the recorded state instead of starting fresh. A record that belongs to another boss,
 * dimension or lair blocks this copy from starting a fight at all.
 */
public final class JanembaRestartRecovery {
    private static final String KEY = "janemba";

    private JanembaRestartRecovery() {}

    /** Saves the running session into the boss's data, or keeps a record still waiting to be restored. */
    public static void write(WorldBossEntity boss, CompoundTag tag) {
        if (!(boss instanceof JanembaRecoveryEntity state) || !(boss.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag previous = state.noea$recovery() instanceof CompoundTag record ? record : new CompoundTag();
        if (session(boss) instanceof JanembaRecoverySession session && isJanemba(boss) && !state.noea$waiting()) {
            BlockPos anchor = anchor(level);
            if (anchor == null) return;
            CompoundTag record = previous.m_6426_();
            record.m_128405_("Schema", 1);
            record.m_128362_("BossId", boss.m_20148_());
            record.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            record.m_128356_("Anchor", anchor.m_121878_());
            record.m_128359_("State", "active");
            record.m_128356_("CapturedAt", level.m_46467_());
            record.m_128365_("Session", session.noea$snapshot(previous.m_128469_("Session")));
            record.m_128365_("Contributions", JanembaRecoveryCodec.captureScores(previous));
            state.noea$recovery(record);
            tag.m_128365_(JanembaRecoveryCodec.KEY, record);
        } else if (state.noea$recovery() != null) {
            tag.m_128365_(JanembaRecoveryCodec.KEY, state.noea$recovery().m_6426_());
        }
    }

    /** Picks up the saved record; an active one makes the boss wait for its fighters. */
    public static void read(WorldBossEntity boss, CompoundTag tag) {
        if (!(boss instanceof JanembaRecoveryEntity state) || !tag.m_128441_(JanembaRecoveryCodec.KEY)) return;
        Tag record = tag.m_128423_(JanembaRecoveryCodec.KEY);
        state.noea$recovery(record);
        state.noea$loadedRecovery(true);
        state.noea$waiting(record instanceof CompoundTag compound && "active".equals(compound.m_128461_("State")));
        state.noea$blocked(false);
        state.noea$pauseTick(-1L);
    }

    /** True while the boss waits for a recorded fighter; the boss and its session do not tick meanwhile. */
    public static boolean pause(WorldBossEntity boss) {
        if (!(boss instanceof JanembaRecoveryEntity state) || !(boss.m_9236_() instanceof ServerLevel level)) return false;
        if (state.noea$blocked()) return true;
        if (!state.noea$waiting()) return false;
        for (ServerPlayer player : level.m_6907_()) {
            if (recorded(state, player.m_20148_())) {
                resume(boss, state, level);
                return false;
            }
        }
        if (state.noea$pauseTick() < 0L) state.noea$pauseTick(level.m_46467_());
        return true;
    }

    /** Passes the recovery state to the boss Janemba transforms into. */
    public static void transformed(WorldBossEntity from, WorldBossEntity next) {
        if (!(from instanceof JanembaRecoveryEntity source) || !(next instanceof JanembaRecoveryEntity target)) return;
        Tag record = source.noea$recovery();
        if (record instanceof CompoundTag compound) {
            compound = compound.m_6426_();
            compound.m_128362_("BossId", next.m_20148_());
            record = compound;
        }
        target.noea$recovery(record);
        target.noea$loadedRecovery(source.noea$loadedRecovery());
        target.noea$waiting(source.noea$waiting());
        target.noea$blocked(source.noea$blocked());
        target.noea$pauseTick(source.noea$pauseTick());
    }

    /** No new session for a boss that is waiting for its fighters or whose record belongs elsewhere. */
    public static boolean mayEngage(WorldBossEntity boss) {
        return !(boss instanceof JanembaRecoveryEntity state) || !state.noea$waiting() && !state.noea$blocked();
    }

    /** A recorded fighter logging in wakes their waiting Janemba before the native login handling. */
    public static void prepareLogin(ServerPlayer player) {
        WorldBossManager.Data.Entry entry = WorldBossManager.Data.get(player.f_8924_).peek(KEY);
        if (entry == null || entry.bossId == null) return;
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            if (level.m_8791_(entry.bossId) instanceof WorldBossEntity boss && boss instanceof JanembaRecoveryEntity state
                    && state.noea$waiting() && recorded(state, player.m_20148_())) {
                resume(boss, state, level);
            }
        }
    }

    /**
     * Restores the recorded fight into the session attaching to this boss. False stops the native
     * attachment: the record belongs to another boss, dimension or lair, so this copy is blocked.
     */
    public static boolean attach(WorldBossEntity boss, WorldBossSession session) {
        if (!(boss instanceof JanembaRecoveryEntity state) || !state.noea$loadedRecovery()
                || !(boss.m_9236_() instanceof ServerLevel level)) return true;
        state.noea$loadedRecovery(false);
        if (!(state.noea$recovery() instanceof CompoundTag record) || !"active".equals(record.m_128461_("State"))) return true;
        BlockPos anchor = anchor(level);
        if (anchor == null || !JanembaRecoveryCodec.valid(record, boss.m_20148_(), level.m_46472_().m_135782_().toString(), anchor)) {
            state.noea$blocked(true);
            LogUtils.getLogger().warn("Janemba {} carries a recovery record for another fight; it stays out of combat", boss.m_20148_());
            return false;
        }
        if (!JanembaRecoveryCodec.liveScoresCompatible(record)
                || !((JanembaRecoverySession) (Object) session).noea$restore(record.m_128469_("Session"),
                record.m_128454_("CapturedAt"), level)) {
            LogUtils.getLogger().warn("Janemba {} could not resume its recorded fight; a new one starts", boss.m_20148_());
            return true;
        }
        NativeJanembaContributionAccessor.noea$sessions().put(KEY, JanembaRecoveryCodec.decodeScores(record));
        NativeJanembaContributionAccessor.noea$dirty().add(KEY);
        return true;
    }

    /** The fight is over: the record is closed and the boss forgets it. */
    public static void close(WorldBossEntity boss) {
        if (!(boss instanceof JanembaRecoveryEntity state)) return;
        if (state.noea$recovery() instanceof CompoundTag record) {
            CompoundTag closed = record.m_6426_();
            closed.m_128359_("State", "closed");
            state.noea$recovery(closed);
        }
        state.noea$loadedRecovery(false);
        state.noea$waiting(false);
        state.noea$blocked(false);
        state.noea$pauseTick(-1L);
    }

    private static void resume(WorldBossEntity boss, JanembaRecoveryEntity state, ServerLevel level) {
        state.noea$waiting(false);
        if (state.noea$pauseTick() >= 0L && session(boss) instanceof JanembaRecoverySession session)
            session.noea$pause(level.m_46467_() - state.noea$pauseTick());
        state.noea$pauseTick(-1L);
    }

    private static boolean recorded(JanembaRecoveryEntity state, UUID player) {
        if (!(state.noea$recovery() instanceof CompoundTag record)) return false;
        for (Tag value : record.m_128469_("Session").m_128437_("Participants", 10)) {
            CompoundTag participant = (CompoundTag) value;
            if (participant.m_128403_("Id") && player.equals(participant.m_128342_("Id"))) return true;
        }
        return false;
    }

    private static boolean isJanemba(WorldBossEntity boss) {
        WorldBossManager.Data.Entry entry = WorldBossManager.Data.get(boss.m_9236_().m_7654_()).peek(KEY);
        return entry != null && boss.m_20148_().equals(entry.bossId);
    }

    private static Object session(WorldBossEntity boss) {
        WorldBossSession session = NativeJanembaManagerAccessor.noea$active().get(KEY);
        return session instanceof JanembaRecoverySession recovery && recovery.noea$owns(boss.m_20148_()) ? session : null;
    }

    private static BlockPos anchor(ServerLevel level) {
        WorldBossManager.Data.Entry entry = WorldBossManager.Data.get(level.m_7654_()).peek(KEY);
        return entry == null ? null : entry.lair;
    }
}
