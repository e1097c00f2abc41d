package com.dramenix.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Converts persisted saved data into an arena location at the point where it is
 * consumed.
 */
public final class TournamentArenaLocator {
    /** Vertical distance from the ground court to the sky battle floor. */
    static final int SKY_BATTLE_HEIGHT = 36;

    private TournamentArenaLocator() {
    }

    public static Location locate(ServerLevel level, BlockPos origin, TournamentArena arena) {
        BlockPos center = TournamentSavedData.get(level).getPosition();
        BlockPos courtFloor = center == null ? null : WorldTournamentEvents.getFightFloor(level);
        if (center == null || courtFloor == null) {
            return null;
        }
        BlockPos fightFloor = arena != null && arena.airborne()
                ? courtFloor.m_6630_(SKY_BATTLE_HEIGHT)
                : courtFloor;
        return new Location(center, fightFloor);
    }

    /**
     * Saved tournament position and the fight floor; airborne arenas use a
     * floor raised above the ground court.
     */
    public record Location(BlockPos center, BlockPos fightFloor) {
    }
}
