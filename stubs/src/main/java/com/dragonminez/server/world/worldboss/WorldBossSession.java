// Stand-in for the host mod's world boss fight: the boss, its participants and revive progress, and whether it ended
package com.dragonminez.server.world.worldboss;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class WorldBossSession {
    private final String bossKey;
    private final long startTick;
    private final Map<UUID, Object> participants = new LinkedHashMap<>();
    private final Map<UUID, Integer> reviveProgress = new LinkedHashMap<>();
    private int scaledMembers;
    private UUID bossId;
    private boolean ended;

    public WorldBossSession(String bossKey, long startTick) {
        this.bossKey = bossKey;
        this.startTick = startTick;
    }

    public boolean hasParticipant(UUID player) {
        return this.participants.containsKey(player);
    }

    public boolean isEnded() {
        return this.ended;
    }

}
