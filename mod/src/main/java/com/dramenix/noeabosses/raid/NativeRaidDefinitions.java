/*
 * Builds the raid definitions for every RaidBoss in two shapes: a one-wave solo raid and a
 * two-wave echoes raid, with escorts first and the boss wave last. id names each definition, and
 * owns recognises those names. compatible checks that a loaded RaidType still has the wave and
 * spawn layout that definitions produces.
 */
package com.dramenix.noeabosses.raid;

import com.dragonminez.common.config.RaidDefinition;
import com.dragonminez.server.world.raid.RaidType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NativeRaidDefinitions {
    /**
     * For a constant named FOO this yields "noeabosses_foo_v1", or "noeabosses_foo_echoes_v1" when
     * echoes is true.
     */
    public static String id(RaidBoss boss, boolean echoes) { return "noeabosses_" + boss.name().toLowerCase(Locale.ROOT) + (echoes ? "_echoes_v1" : "_v1"); }
    /**
     * Scans both variants of every boss, so a null or foreign id returns false.
     */
    public static boolean owns(String id) { for (var b : RaidBoss.values()) if (id(b,false).equals(id)||id(b,true).equals(id)) return true; return false; }
    public static Map<String, RaidDefinition> definitions() {
        Map<String, RaidDefinition> out = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, boss by boss with solo before echoes; the echoes
        // variant adds the five-spawn wave ahead of the single-spawn wave.
        for (var boss : RaidBoss.values()) for (boolean echoes : new boolean[]{false,true}) { var def = new RaidDefinition(); def.setConfigVersion("2.2.1"); def.setEnabled(true); def.setDisplayName(boss.title + " — Noea Raid"); def.setActivationRadius(80); def.setLeashDistance(96); def.setInterWaveDelaySeconds(5); var waves = new ArrayList<RaidDefinition.Wave>(); if (echoes) waves.add(wave(5)); waves.add(wave(1)); def.setWaves(waves); def.setRewards(new RaidDefinition.Rewards()); out.put(id(boss,echoes), def); }
        return out;
    }
    /**
     * Only the single-spawn wave is flagged dormant until the escort is dead.
     */
    private static RaidDefinition.Wave wave(int count) { var spawn = new RaidDefinition.Spawn(); spawn.setEntityId("noeabosses:raid_broly"); spawn.setCount(count); spawn.setCanTransform(false); spawn.setDormantUntilEscortDead(count == 1); var wave = new RaidDefinition.Wave(); wave.setSpawns(List.of(spawn)); return wave; }
    /**
     * Example for echoes: two waves are required, wave 0 must spawn RaidEchoPolicy.COUNT and wave
     * 1 must spawn one; a missing count is read as 1 via countOr.
     */
    public static boolean compatible(RaidType type, boolean echoes) { if (type == null || type.waveCount() != (echoes ? 2 : 1)) return false; for (int i=0;i<type.waveCount();i++){ var spawns=type.wave(i).getSpawns(); if(spawns==null||spawns.size()!=1) return false; var spawn=spawns.get(0); if(!"noeabosses:raid_broly".equals(spawn.getEntityId())||spawn.countOr(1)!=(echoes&&i==0?RaidEchoPolicy.COUNT:1)) return false; } return true; }
    private NativeRaidDefinitions() {}
}
