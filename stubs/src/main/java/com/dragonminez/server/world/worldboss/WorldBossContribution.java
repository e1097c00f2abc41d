// Stand-in for the host mod's world boss contribution scores: per boss session, each player's damage, mitigation, healing and damage received
package com.dragonminez.server.world.worldboss;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WorldBossContribution {
    public enum DamageKind {
        MELEE, KI, OTHER
    }

    public enum MitigationKind {
        BLOCK, DODGE, ARMOR
    }

    public enum HealKind {
        SELF, ALLY
    }

    public static class Score {
        private final UUID id;
        private String name = "";
        private int auraRgb;
        private final double[] damage = new double[DamageKind.values().length];
        private final double[] mitigated = new double[MitigationKind.values().length];
        private final double[] healed = new double[HealKind.values().length];
        private final Map<String, Double> received = new LinkedHashMap<>();
        private double healedValue;

        private Score(UUID id) {
            this.id = id;
        }

        public UUID id() {
            return this.id;
        }

        public String name() {
            return this.name;
        }

        public int auraRgb() {
            return this.auraRgb;
        }

        public double damage(DamageKind kind) {
            return this.damage[kind.ordinal()];
        }

        public double mitigated(MitigationKind kind) {
            return this.mitigated[kind.ordinal()];
        }

        public double healed(HealKind kind) {
            return this.healed[kind.ordinal()];
        }

        public Map<String, Double> received() {
            return this.received;
        }

        public double healedValue() {
            return this.healedValue;
        }
    }

    private static final Map<String, Map<UUID, Score>> SESSIONS = new LinkedHashMap<>();
    private static final Set<String> DIRTY = new LinkedHashSet<>();

    public static List<Score> snapshot(String bossKey) {
        return new ArrayList<>(SESSIONS.getOrDefault(bossKey, Map.of()).values());
    }

    public static boolean hasContributors(String bossKey) {
        return !SESSIONS.getOrDefault(bossKey, Map.of()).isEmpty();
    }
}
