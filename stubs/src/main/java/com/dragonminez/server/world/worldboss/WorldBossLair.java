// Stand-in for the host mod's world boss lair: its key and the arena built around its centre
package com.dragonminez.server.world.worldboss;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public abstract class WorldBossLair {
    private final String key;

    protected WorldBossLair(String key) {
        this.key = key;
    }

    public String key() {
        return this.key;
    }

    public abstract void buildArena(ServerLevel level, BlockPos center);

    public static class Janemba extends WorldBossLair {
        public Janemba() {
            super("janemba");
        }

        @Override
        public void buildArena(ServerLevel level, BlockPos center) {
        }
    }
}
