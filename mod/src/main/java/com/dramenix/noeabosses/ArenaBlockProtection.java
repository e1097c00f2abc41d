/*
 * Decides which tournament arena block positions may not be changed, while a per-thread counter
 * lets writes made through setAuthoredBlock pass the check.
 */
package com.dramenix.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Protects tournament arena blocks outside authored writes and active fights. */
public final class ArenaBlockProtection {
    private static final ThreadLocal<Integer> AUTHORED_WRITE = ThreadLocal.withInitial(() -> 0);

    public static boolean protectedPosition(ServerLevel level, BlockPos pos) {
        // In the Tournament of Power dimension, Zeno platform and stage blocks are locked except
        // while a match is fighting.
        if (level.m_46472_() == TournamentOfPowerEvents.DIMENSION)
            return (TournamentOfPowerArenaBuilder.insideZenoPlatform(pos)
                    || TournamentOfPowerArenaBuilder.insideStage(pos))
                    && !TournamentOfPowerMatchService.isFighting();
        if (WorldTournamentEvents.isInside(level, pos)) {
            // Dragon Ball positions are never protected. Other positions inside the venue are
            // locked when no fight is active, and the announcer landing pad stays locked even
            // during a fight.
            if (WorldTournamentEvents.isDragonBall(level, pos)) return false;
            return !SparringMatchService.hasActiveWorldTournamentFight(level)
                    || WorldTournamentEvents.isAnnouncerLandingPad(level, pos);
        }
        return false;
    }

    /** Protected positions reject every write made outside setAuthoredBlock. */
    public static boolean rejects(ServerLevel level, BlockPos pos) {
        return AUTHORED_WRITE.get() == 0 && protectedPosition(level, pos);
    }

    public static boolean setAuthoredBlock(ServerLevel level, BlockPos pos, BlockState state, int flags) {
        // The depth counter allows nested authored writes. finally restores the previous depth
        // even if the write throws, and removes the ThreadLocal once the outermost write returns.
        int depth = AUTHORED_WRITE.get(); AUTHORED_WRITE.set(depth + 1);
        try { return level.m_7731_(pos, state, flags); }
        finally { if (depth == 0) AUTHORED_WRITE.remove(); else AUTHORED_WRITE.set(depth); }
    }

    private ArenaBlockProtection() {}
}
