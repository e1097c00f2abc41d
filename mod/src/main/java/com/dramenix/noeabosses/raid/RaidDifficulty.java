/*
 * Holds each difficulty's scaling values and revive count, and scales a base windup by the
 * difficulty and a config multiplier.
 */
package com.dramenix.noeabosses.raid;

import com.dramenix.noeabosses.V1Config;

public enum RaidDifficulty {
    STORY("Story", .7, 1.3, .14, 2),
    STANDARD("Standard", 1, 1, .22, 1),
    LEGENDARY("Legendary", 1.4, .8, .30, 1);

    public final String title;
    public final double health, warning, damage;
    public final int revives;
    RaidDifficulty(String title, double health, double warning, double damage, int revives) {
        this.title = title; this.health = health; this.warning = warning;
        this.damage = damage; this.revives = revives;
    }
    public int windup(int base) {
        double multiplier = V1Config.value(V1Config.RAID_WARNINGS);
        // Rounds up with a floor of 36: at multiplier 1, base 60 on Story gives 78, and base 40 on
        // Legendary gives 32, raised to 36.
        return Math.max(36, (int)Math.ceil(base * warning * multiplier));
    }
}
