// Stand-in for the host mod's server config: gameplay, world generation, racial skills and world boss values, read from JSON
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.List;

public class GeneralServerConfig {
    private GameplayConfig gameplay = new GameplayConfig();
    private WorldGenConfig worldGen = new WorldGenConfig();
    private RacialSkillsConfig racialSkills = new RacialSkillsConfig();
    private WorldBossConfig worldBoss = new WorldBossConfig();

    public GameplayConfig getGameplay() {
        return this.gameplay;
    }

    public WorldGenConfig getWorldGen() {
        return this.worldGen;
    }

    public RacialSkillsConfig getRacialSkills() {
        return this.racialSkills;
    }

    public static class GameplayConfig {
        private boolean storyModeEnabled = true;
        private int passiveTpGain = 1;
        private List<String> passiveTpBoosts = new ArrayList<>();
        private String[] fusionBoosts = new String[0];
        private int fusionDurationSeconds = 300;
        private Double metamoruFusionThreshold = 0.0D;
        private int senzuCooldownTicks = 0;

        public Boolean getStoryModeEnabled() {
            return this.storyModeEnabled;
        }

        public int getPassiveTpGain() {
            return this.passiveTpGain;
        }

        public List<String> getTpGainBoosts(TpSource source) {
            return source == TpSource.PASSIVE ? this.passiveTpBoosts : List.of();
        }

        public String[] getFusionBoosts() {
            return this.fusionBoosts;
        }

        public int getFusionDurationSeconds() {
            return this.fusionDurationSeconds;
        }

        public Double getMetamoruFusionThreshold() {
            return this.metamoruFusionThreshold;
        }

        public int getSenzuCooldownTicks() {
            return this.senzuCooldownTicks;
        }
    }

    public static class WorldGenConfig {
        private boolean otherworldActive = true;

        public boolean getOtherworldActive() {
            return this.otherworldActive;
        }
    }

    public static class MajinRacialConfig {
        private Boolean enabled = true;

        public Boolean getEnabled() {
            return this.enabled;
        }
    }

    public static class RacialSkillsConfig {
        private boolean enableRacialSkills = true;
        private MajinRacialConfig majin = new MajinRacialConfig();

        public boolean getEnableRacialSkills() {
            return this.enableRacialSkills;
        }

        public MajinRacialConfig getMajin() {
            return this.majin;
        }
    }

    public static class WorldBossConfig {
        private double contributionRange = 64.0D;

        public double getContributionRange() {
            return this.contributionRange;
        }
    }
}
