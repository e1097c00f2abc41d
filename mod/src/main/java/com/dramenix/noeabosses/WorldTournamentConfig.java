/*
 * Builds one Forge config spec in a static block and places all keys under the worldTournament
 * section. The public value fields are the handles that other code reads. Each numeric key has a
 * default and an inclusive range passed to defineInRange. Forge checks loaded values against those
 * ranges.
 */
package com.dramenix.noeabosses;

import net.minecraftforge.common.ForgeConfigSpec;

/** Server tuning values for Noea's tournament build and repair scheduler. */
public final class WorldTournamentConfig {
    public static final ForgeConfigSpec SPEC;

    /** Whether chunk loads may schedule an arena automatically; off by default. */
    public static final ForgeConfigSpec.BooleanValue AUTOMATIC_GENERATION;
    /** Maximum placements per tick during a manual build; default 750. */
    public static final ForgeConfigSpec.IntValue PLACEMENT_BLOCKS_PER_TICK;
    /** Terrain columns analysed per tick after the schematic paste. */
    public static final ForgeConfigSpec.IntValue TERRAIN_COLUMNS_PER_TICK;
    /** Delay between active-match restoration passes. */
    public static final ForgeConfigSpec.IntValue ACTIVE_REPAIR_INTERVAL_TICKS;
    /** Maximum authored blocks inspected per pass. Set to 0 to disable active repair. */
    public static final ForgeConfigSpec.IntValue ACTIVE_REPAIR_BLOCKS_PER_PASS;
    /** How often an already-built arena verifies that the announcer NPC is still present. */
    public static final ForgeConfigSpec.IntValue ANNOUNCER_CHECK_INTERVAL_TICKS;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // push here and pop below must pair up, so every key defined between them lands in the
        // worldTournament section rather than at the top level.
        builder.comment(
                "World Tournament server performance settings.",
                "Automatic generation is disabled by default in v0.86.3.",
                "Operators can place the arena deliberately with /noea tournament spawn."
        ).push("worldTournament");

        AUTOMATIC_GENERATION = builder.comment(
                "Allow distant chunk loads to schedule a random World Tournament arena.",
                "Keep false for the v0.86.3 server-lag hotfix behavior."
        ).define("automaticGeneration", false);

        // Default 750, allowed range 100 to 4000.
        PLACEMENT_BLOCKS_PER_TICK = builder.comment(
                "Maximum schematic/terrain placements per server tick during a manual build.",
                "Lower values make construction slower but reduce tick spikes."
        ).defineInRange("placementBlocksPerTick", 750, 100, 4000);

        // Default 24, allowed range 1 to 512. At 24 columns per tick, 31,000 columns take about
        // 1,292 ticks instead of one.
        TERRAIN_COLUMNS_PER_TICK = builder.comment(
                "Maximum terrain-apron columns analysed per tick after the schematic paste.",
                "The old builder analysed roughly 31,000 columns in one tick."
        ).defineInRange("terrainColumnsPerTick", 24, 1, 512);

        // Default 20, allowed range 5 to 200.
        ACTIVE_REPAIR_INTERVAL_TICKS = builder
                .comment("Ticks between bounded court repairs while a tournament match is active.")
                .defineInRange("activeRepairIntervalTicks", 20, 5, 200);

        // The range starts at 0 so the disable value named in the comment is accepted. Default
        // 750, maximum 6000.
        ACTIVE_REPAIR_BLOCKS_PER_PASS = builder.comment(
                "Authored arena blocks checked per active-match repair pass.",
                "Set to 0 to disable direct-DMZ-damage repair; Forge break/explosion protection remains."
        ).defineInRange("activeRepairBlocksPerPass", 750, 0, 6000);

        // Default 200, allowed range 20 to 1200.
        ANNOUNCER_CHECK_INTERVAL_TICKS = builder
                .comment("Ticks between lightweight announcer-presence checks for an existing arena.")
                .defineInRange("announcerCheckIntervalTicks", 200, 20, 1200);

        builder.pop();
        // build must come after every define. The fields are final, so this block assigns each of
        // them exactly once.
        SPEC = builder.build();
    }

    private WorldTournamentConfig() {
    }
}
