// Stand-in for the host mod's raid definition: name, radii, waves of spawns and rewards, read from JSON
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.List;

public class RaidDefinition {
    private String configVersion = "";
    private boolean enabled = true;
    private String displayName = "";
    private int activationRadius = 64;
    private int leashDistance = 96;
    private int interWaveDelaySeconds = 5;
    private List<Wave> waves = new ArrayList<>();
    private Rewards rewards = new Rewards();

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setActivationRadius(int activationRadius) {
        this.activationRadius = activationRadius;
    }

    public void setLeashDistance(int leashDistance) {
        this.leashDistance = leashDistance;
    }

    public int getInterWaveDelaySeconds() {
        return this.interWaveDelaySeconds;
    }

    public void setInterWaveDelaySeconds(int interWaveDelaySeconds) {
        this.interWaveDelaySeconds = interWaveDelaySeconds;
    }

    public List<Wave> getWaves() {
        return this.waves;
    }

    public void setWaves(List<Wave> waves) {
        this.waves = waves;
    }

    public Rewards getRewards() {
        return this.rewards;
    }

    public void setRewards(Rewards rewards) {
        this.rewards = rewards;
    }

    public static class Wave {
        private List<Spawn> spawns = new ArrayList<>();

        public List<Spawn> getSpawns() {
            return this.spawns;
        }

        public void setSpawns(List<Spawn> spawns) {
            this.spawns = spawns;
        }
    }

    public static class Spawn {
        private String entityId = "";
        private Integer count;
        private boolean canTransform;
        private boolean dormantUntilEscortDead;

        public String getEntityId() {
            return this.entityId;
        }

        public void setEntityId(String entityId) {
            this.entityId = entityId;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public void setCanTransform(boolean canTransform) {
            this.canTransform = canTransform;
        }

        public boolean isDormantUntilEscortDead() {
            return this.dormantUntilEscortDead;
        }

        public void setDormantUntilEscortDead(boolean dormantUntilEscortDead) {
            this.dormantUntilEscortDead = dormantUntilEscortDead;
        }

        public int countOr(int fallback) {
            return this.count == null ? fallback : this.count;
        }
    }

    public static class Rewards {
        private int trainingPoints;

        public int getTrainingPoints() {
            return this.trainingPoints;
        }
    }
}
