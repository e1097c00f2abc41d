/*
 * Declares every tunable setting of the mod as a static entry on one shared ForgeConfigSpec
 * builder, grouped by dotted key prefixes such as wishes, planets, raids, hell and space. Field
 * initializers run in textual order, and each one registers its key on the builder through the
 * flag, integer or number helpers. SPEC then freezes the builder into the finished spec. Other
 * code reads a setting through value, which falls back to the declared default while the spec is
 * not yet loaded. The class holds only static state and cannot be instantiated.
 */
package com.dramenix.noeabosses;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class V1Config {
    /**
     * Must stay the first static field, because static initializers run top to bottom. Every later
     * entry then finds the builder already created; if it were moved below them, the helpers would
     * see null.
     */
    private static final ForgeConfigSpec.Builder B = new ForgeConfigSpec.Builder();
    /**
     * Only flag entries carry config comment text. Keys made by integer and number are registered
     * bare, so they appear in the config file without an explanation.
     */
    public static final ForgeConfigSpec.BooleanValue UPGRADE_WISH_LISTS = flag("wishes.upgradeOldLists", true, "Add newly introduced Noea wishes to old worlds once, backing up changed files. Remove entries after migration to keep them removed.");
    /**
     * The key names seconds, so the upper bound 86400 is one day and 0 is allowed. The three wish
     * cooldowns share this range but default to 600, 1200 and 300.
     */
    public static final ForgeConfigSpec.IntValue SHENRON_COOLDOWN = integer("wishes.shenronCooldownSeconds", 600, 0, 86400);
    public static final ForgeConfigSpec.IntValue PORUNGA_COOLDOWN = integer("wishes.porungaCooldownSeconds", 1200, 0, 86400);
    public static final ForgeConfigSpec.IntValue SUPER_COOLDOWN = integer("wishes.superShenronCooldownSeconds", 300, 0, 86400);
    public static final ForgeConfigSpec.BooleanValue PLANET_WILDLIFE = flag("features.planetWildlife", true, "Spawn named, coloured Minecraft animals on custom planet surfaces.");
    /**
     * The three wildlife caps have separate ranges of 0..128, 0..512 and 0..64, with defaults of
     * 32, 128 and 16. Each range is checked on its own and nothing here links them.
     */
    public static final ForgeConfigSpec.IntValue WILDLIFE_CAP = integer("planets.wildlifeCap", 32, 0, 128);
    public static final ForgeConfigSpec.IntValue WILDLIFE_TOTAL_CAP = integer("planets.wildlifeResidentCap", 128, 0, 512);
    public static final ForgeConfigSpec.IntValue WILDLIFE_LOCAL_CAP = integer("planets.wildlifeLocalCap", 16, 0, 64);
    /**
     * Ticks at Minecraft's 20 per second: the default 80 is 4 seconds, and the allowed range is 1
     * to 120 seconds.
     */
    public static final ForgeConfigSpec.IntValue WILDLIFE_INTERVAL = integer("planets.wildlifeIntervalTicks", 80, 20, 2400);
    public static final ForgeConfigSpec.IntValue WILDLIFE_GROUP_SIZE = integer("planets.wildlifeMaximumGroupSize", 6, 1, 8);
    /**
     * The minimum and maximum player distances have independent bounds of 16..96 and 32..128, with
     * defaults of 28 and 88.
     */
    public static final ForgeConfigSpec.IntValue WILDLIFE_MIN_DISTANCE = integer("planets.wildlifeMinimumPlayerDistance", 28, 16, 96);
    public static final ForgeConfigSpec.IntValue WILDLIFE_MAX_DISTANCE = integer("planets.wildlifeMaximumPlayerDistance", 88, 32, 128);
    /**
     * 2400 ticks is 2 minutes; the bounds 200 and 72000 ticks are 10 seconds and one hour.
     */
    public static final ForgeConfigSpec.IntValue WILDLIFE_RECOVERY = integer("planets.wildlifeRecoveryTicks", 2400, 200, 72000);
    public static final ForgeConfigSpec.BooleanValue WILDLIFE_AQUATIC = flag("planets.aquaticWildlife", true, "Seed schools of fish and aquatic creatures only in sufficiently deep water.");
    public static final ForgeConfigSpec.BooleanValue WILDLIFE_MORPHS = flag("planets.alienAnimalAnatomy", true, "Give native cows, pigs and chickens consistent alien silhouettes. Existing animals update when tracked.");
    /**
     * A whole percent from 0 to 100, so the default 65 means 65 in 100.
     */
    public static final ForgeConfigSpec.IntValue WILDLIFE_LIFE_CHANCE = integer("planets.wildlifeLifeChancePercent", 65, 0, 100);
    public static final ForgeConfigSpec.BooleanValue WILDLIFE_LAVA = flag("planets.lavaWildlife", true, "Allow only lava-adapted striders in volcanic lava pools.");
    public static final ForgeConfigSpec.BooleanValue RAIDS = flag("features.raids", true, "Disable new raids; active raids can finish and players can leave.");
    public static final ForgeConfigSpec.BooleanValue BRACKETS = flag("features.tournamentBrackets", true, "Disable creation of new brackets. Existing brackets can finish.");
    public static final ForgeConfigSpec.BooleanValue ABSORPTION = flag("features.majinAbsorption", true, "Disable new captures and goo throws; stored forms and permanent gains are preserved.");
    public static final ForgeConfigSpec.BooleanValue AUTOPILOT = flag("features.podAutopilot", true, "Disable new autopilot flights; manual travel remains available.");
    public static final ForgeConfigSpec.BooleanValue POD_AIR_DEPLOYMENT = flag("features.podAirDeployment", true, "Right-click empty air in space with a Saiyan Space Pod to deploy and automatically board it.");
    public static final ForgeConfigSpec.BooleanValue ALIEN_SETTLEMENTS = flag("features.alienSettlements", true, "Disable future settlement spawns. Existing inhabitants remain.");
    public static final ForgeConfigSpec.BooleanValue VOID_PREDATOR = flag("features.voidPredator", true, "Disable the dead-space hunt and heartbeat; active hunters are cleaned up.");
    public static final ForgeConfigSpec.BooleanValue CLIMATE_EFFECTS = flag("features.planetClimateEffects", true, "Apply heat/cold/wind gameplay effects. Moon remains airless.");
    /**
     * Raid multipliers are doubles with 1.0 as the neutral default. The health floor of .1 keeps
     * health above zero, while the damage range starts at 0.
     */
    public static final ForgeConfigSpec.DoubleValue RAID_HEALTH = number("raids.healthMultiplier", 1.0, .1, 20);
    public static final ForgeConfigSpec.DoubleValue RAID_DAMAGE = number("raids.damageMultiplier", 1.0, 0, 10);
    public static final ForgeConfigSpec.DoubleValue RAID_WARNINGS = number("raids.warningTimeMultiplier", 1.0, .5, 4);
    public static final ForgeConfigSpec.DoubleValue RAID_BREAK_DAMAGE = number("raids.breakCheckDamageMultiplier", 1.0, .1, 10);
    /**
     * The default 0.50 is half of the neutral 1.0. Its range of .1..2 is narrower than the .1..10
     * range of the group break-check key above.
     */
    public static final ForgeConfigSpec.DoubleValue RAID_SOLO_BREAK_DAMAGE = number("raids.soloBreakCheckDamageMultiplier", 0.50, .1, 2);
    /**
     * 160 ticks is 8 seconds; the bounds 40 and 1200 are 2 and 60 seconds.
     */
    public static final ForgeConfigSpec.IntValue RAID_BREAK_WINDOW = integer("raids.breakCheckWindowTicks", 160, 40, 1200);
    public static final ForgeConfigSpec.DoubleValue RAID_SOLO_BREAK_WINDOW = number("raids.soloBreakCheckWindowMultiplier", 1.5, 1.0, 4.0);
    /**
     * The upper bound 10_000_000 fits comfortably inside an int, so the range check never meets
     * overflow.
     */
    public static final ForgeConfigSpec.IntValue RAID_TP = integer("raids.trainingPointsPerDifficulty", 1000, 0, 10_000_000);
    public static final ForgeConfigSpec.BooleanValue RAID_ECHOES = flag("raids.echoes", true, "From the second fight phase on, five weaker echoes of the raid boss join the fight.");
    public static final ForgeConfigSpec.DoubleValue RAID_ECHO_STRENGTH = number("raids.echoStrength", 0.25, 0.05, 1.0);
    public static final ForgeConfigSpec.IntValue RAID_ECHO_INTERVAL = integer("raids.echoHitIntervalTicks", 40, 10, 200);
    /**
     * These tournament multipliers are whole numbers stored as IntValue rather than doubles.
     * Defaults rise 2, 3, 5, 10 across the four difficulty keys, each allowed in 1..100.
     */
    public static final ForgeConfigSpec.IntValue EASY_HEALTH = integer("tournament.easyHealthMultiplier", 2, 1, 100);
    public static final ForgeConfigSpec.IntValue NORMAL_HEALTH = integer("tournament.normalHealthMultiplier", 3, 1, 100);
    public static final ForgeConfigSpec.IntValue HARD_HEALTH = integer("tournament.hardHealthMultiplier", 5, 1, 100);
    public static final ForgeConfigSpec.IntValue EXTREME_HEALTH = integer("tournament.extremeHealthMultiplier", 10, 1, 100);
    /**
     * Fractions and chances limited to 0..1, so .35 reads as 35 percent and .75 as 75 percent.
     */
    public static final ForgeConfigSpec.DoubleValue ABSORB_POWER = number("absorption.permanentPowerFraction", .35, 0, 1);
    public static final ForgeConfigSpec.DoubleValue ABSORB_FORM = number("absorption.formCopyChance", .75, 0, 1);
    /**
     * The lower bound .01 keeps this fraction above zero, unlike the neighbouring keys that allow
     * 0.
     */
    public static final ForgeConfigSpec.DoubleValue ABSORB_HEALTH = number("absorption.maximumTargetHealthFraction", .35, .01, 1);
    public static final ForgeConfigSpec.DoubleValue GOO_DAMAGE = number("absorption.gooDamageFraction", .05, 0, 1);
    /**
     * 200 ticks is 10 seconds; the upper bound 72000 ticks is one hour.
     */
    public static final ForgeConfigSpec.IntValue GOO_COOLDOWN = integer("absorption.gooCooldownTicks", 200, 0, 72000);
    public static final ForgeConfigSpec.IntValue SETTLEMENT_SIZE = integer("aliens.inhabitantsPerSettlement", 3, 0, 12);
    public static final ForgeConfigSpec.IntValue LOCAL_ALIEN_CAP = integer("aliens.nearbyInhabitantLimit", 8, 1, 32);
    /**
     * The int literal 1 widens to double through number's parameter types, so this still registers
     * a DoubleValue.
     */
    public static final ForgeConfigSpec.DoubleValue ALIEN_HEALTH = number("aliens.healthMultiplier", 1, .05, 20);
    public static final ForgeConfigSpec.DoubleValue ALIEN_DAMAGE = number("aliens.damageMultiplier", 1, 0, 20);
    /**
     * Defined on the builder directly because the helpers cannot build lists. The predicate checks
     * each element: only strings of 1 to 64 lowercase ASCII letters, digits or underscores pass.
     * So "goku_gi" passes, while "Goku-Gi" fails on the capital and the hyphen. All four defaults
     * satisfy it.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ALIEN_OUTFITS =
            B.comment("DMZ armour texture stems; cosmetic only, no headwear and no item drops. Missing textures fall back to piccolo_gi.")
                    .defineList("aliens.outfits", List.of("piccolo_gi", "goku_gi", "trunks_gi", "blackgoku"),
                            v -> v instanceof String s && s.matches("[a-z0-9_]{1,64}"));
    public static final ForgeConfigSpec.IntValue TREE_DENSITY = integer("planets.treeAttemptsPerChunk", 3, 0, 6);
    /**
     * Milliseconds, 1..25, default 8; the chunk count below is a separate integer from 1 to 8.
     */
    public static final ForgeConfigSpec.IntValue TERRAIN_BUDGET = integer("planets.terrainBudgetMilliseconds", 8, 1, 25);
    public static final ForgeConfigSpec.IntValue TERRAIN_CHUNKS = integer("planets.maximumChunksPerTick", 4, 1, 8);
    public static final ForgeConfigSpec.DoubleValue WIND_STRENGTH = number("planets.windStrength", .12, 0, 1);
    public static final ForgeConfigSpec.DoubleValue HEAT_DRAIN = number("planets.heatStaminaFractionPerSecond", .001, 0, .1);
    /**
     * Distances are doubles; the default 64000 sits inside 1000..256000.
     */
    public static final ForgeConfigSpec.DoubleValue DESTRUCTION_RANGE = number("space.destructionVisibilityRange", 64000.0, 1000.0, 256000.0);
    /**
     * Enables the story-balance group of keys that follows; the plain realism keys after it are
     * separate entries with their own defaults.
     */
    public static final ForgeConfigSpec.BooleanValue REALISM_STORY = flag("realism.storyBalance", true, "Use saga-specific enemy scaling, faster training and tiered form prices. False restores the legacy progression tuning keys.");
    public static final ForgeConfigSpec.DoubleValue REALISM_STORY_TP = number("realism.storyTpGainMultiplier", 3.0, 1, 100);
    public static final ForgeConfigSpec.DoubleValue REALISM_STORY_HP = number("realism.storyEnemyHealthMultiplier", 6.0, 1, 20);
    public static final ForgeConfigSpec.DoubleValue REALISM_STORY_DAMAGE = number("realism.storyEnemyDamageMultiplier", 1.5, 1, 20);
    public static final ForgeConfigSpec.BooleanValue REALISM_STORY_REWARDS = flag("realism.sagaTrainingBudgets", true, "Use explicit saga milestone TP payouts. Regular quests retain authored rewards; no automatic stat-cost budget.");
    /**
     * The default 1.0 equals the lower bound, so this multiplier can be raised but never set below
     * 1.
     */
    public static final ForgeConfigSpec.DoubleValue REALISM_STORY_COST = number("realism.storyFormPriceMultiplier", 1.0, 1, 100);
    public static final ForgeConfigSpec.DoubleValue REALISM_ENEMY_HP = number("realism.enemyHealthMultiplier", 3.0, 1, 100);
    public static final ForgeConfigSpec.DoubleValue REALISM_ENEMY_DAMAGE = number("realism.enemyDamageMultiplier", 1.5, 1, 20);
    /**
     * The only realism multiplier whose default, .5, is below 1. Its floor of .01 keeps it
     * positive.
     */
    public static final ForgeConfigSpec.DoubleValue REALISM_TP = number("realism.tpGainMultiplier", .5, .01, 10);
    public static final ForgeConfigSpec.DoubleValue REALISM_FORM_COST = number("realism.formPriceMultiplier", 10, 1, 100);
    public static final ForgeConfigSpec.BooleanValue HAKAI_GRAB = flag("features.hakaiErasureGrab", true, "Close-range NPC/player Hakai. Existing role, PvP and protected-target settings still apply.");
    public static final ForgeConfigSpec.BooleanValue HAKAI_GRAB_HOLD = flag("destroyer.holdErasureGrab", true, "Hold the assigned DMZ technique key to ready Hakai until an aimed target enters range. Release cancels readiness; one grab per press.");
    public static final ForgeConfigSpec.DoubleValue HAKAI_GRAB_RANGE = number("destroyer.erasureGrabRange", 3.35, 1, 4);
    /**
     * 48 ticks is 2.4 seconds, and the 240-tick cooldown on the next line is 12 seconds.
     */
    public static final ForgeConfigSpec.IntValue HAKAI_GRAB_DURATION = integer("destroyer.erasureGrabTicks", 48, 20, 160);
    public static final ForgeConfigSpec.IntValue HAKAI_GRAB_COOLDOWN = integer("destroyer.erasureGrabCooldownTicks", 240, 40, 72000);
    public static final ForgeConfigSpec.DoubleValue MISSION_HELP_RANGE = number("space.missionHelperRange", 128.0, 16.0, 1024.0);
    public static final ForgeConfigSpec.DoubleValue MISSION_REWARD = number("space.missionRewardMultiplier", 1.0, 0.0, 100.0);
    public static final ForgeConfigSpec.BooleanValue MOON_GRAVITY = flag("features.moonGravity", true, "Use native synced gravity on moon surfaces. No jump or velocity impulses are added.");
    /**
     * Both moon gravity values are limited to .1..1. The Earth moon and generated moons default to
     * .35 and .40.
     */
    public static final ForgeConfigSpec.DoubleValue EARTH_MOON_GRAVITY = number("planets.earthMoonGravity", .35, .1, 1);
    public static final ForgeConfigSpec.DoubleValue GENERATED_MOON_GRAVITY = number("planets.generatedMoonGravity", .40, .1, 1);
    public static final ForgeConfigSpec.BooleanValue HELL = flag("features.hell", true, "Add Hell below Other World. The native death and revival system remains authoritative.");
    public static final ForgeConfigSpec.IntValue HELL_CHUNKS = integer("hell.maximumChunksPerTick", 2, 1, 4);
    /**
     * 9 ticks is 0.45 seconds; the range of 5..14 ticks spans 0.25 to 0.7 seconds.
     */
    public static final ForgeConfigSpec.IntValue HELL_TAP_WINDOW = integer("hell.sneakDoubleTapTicks", 9, 5, 14);
    public static final ForgeConfigSpec.BooleanValue HELL_UNDEAD = flag("hell.undeadSpawning", true, "Natural Hell hostiles are skeletons, zombies, husks, strays and occasional wither skeletons. Native mob caps, difficulty and doMobSpawning still apply.");
    public static final ForgeConfigSpec.IntValue HELL_PACK = integer("hell.maximumUndeadPackSize", 3, 1, 4);
    public static final ForgeConfigSpec.IntValue HELL_RETURN_TICKS = integer("hell.cloudReturnTicks", 40, 20, 200);
    /**
     * The lower bounds sit above 1 (1.1 and 1.2), so neither flight multiplier can be set to
     * exactly 1.
     */
    public static final ForgeConfigSpec.DoubleValue SONIC_SPEED = number("flight.sonicSpeedMultiplier", 1.3, 1.1, 2.0);
    public static final ForgeConfigSpec.DoubleValue DOUBLE_BREAK_SPEED = number("flight.doubleBreakSpeedMultiplier", 1.65, 1.2, 2.5);
    public static final ForgeConfigSpec.BooleanValue HELL_FLIGHT = flag("hell.temporaryFlight", true, "Allow basic native DMZ flight while below Other World's clouds, without changing learned flight or Ki Control levels.");
    public static final ForgeConfigSpec.IntValue HELL_PUNISHMENT_KILLS = integer("hell.punishmentKills", 30, 1, 1000);
    public static final ForgeConfigSpec.BooleanValue HELL_PALE_GROVES = flag("hell.paleGroves", true, "Include pale branching mineral groves among the purple basins in new Hell terrain.");
    public static final ForgeConfigSpec.BooleanValue HELL_UPGRADE = flag("hell.upgradeUntouchedTerrain", true, "Refresh only exact matches of generated v1.0/1.0.1 Hell terrain. Any player block change preserves the entire chunk.");
    public static final ForgeConfigSpec.BooleanValue HELL_FORMATIONS_UPGRADE = flag("hell.upgradeUntouchedFormations", true, "Replace untouched v1.0.2/v1.0.3 Hell decorations while preserving terrain and steel structures. Any player block change preserves the chunk.");
    public static final ForgeConfigSpec.BooleanValue HELL_STEEL_RIBS = flag("hell.steelRibbons", true, "Include partially buried ribbed steel formations among Hell's dark thorn clusters.");
    /**
     * A count from 0 to 6 with a default of 4; 0 is allowed.
     */
    public static final ForgeConfigSpec.IntValue HELL_JELLY_SKY_LAYERS = integer("hell.jellySkyLayers", 4, 0, 6);
    public static final ForgeConfigSpec.BooleanValue HELL_GROVE_RIVERS = flag("hell.groveRivers", true, "Surround pale groves with crimson rivers in new or untouched Hell terrain. Native swimming, no added damage.");
    /**
     * River width (8..20) and depth (2..5) are independent integers with defaults of 12 and 3.
     */
    public static final ForgeConfigSpec.IntValue HELL_RIVER_WIDTH = integer("hell.riverWidth", 12, 8, 20);
    public static final ForgeConfigSpec.IntValue HELL_RIVER_DEPTH = integer("hell.riverDepth", 3, 2, 5);
    public static final ForgeConfigSpec.BooleanValue HELL_GROVES_UPGRADE = flag("hell.upgradeUntouchedGroves", true, "Refresh exact v1.0.2-1.0.4 grove chunks with forked trees and rivers. Any player edit preserves the entire chunk.");
    public static final ForgeConfigSpec.BooleanValue HELL_PROTECT_SCENERY = flag("hell.protectScenery", true, "Protect Hell formation blocks, including trees, maces, steel and river stones, from creative removal and direct block replacement. Disable temporarily for administrator editing; natural mining hardness stays unbreakable.");
    public static final ForgeConfigSpec.BooleanValue ORGANIZED_SYSTEMS = flag("features.organizedSolarSystems", true, "Group newly discovered worlds around nearby stars. Known generated destinations keep their identity and coordinates.");
    /**
     * Space distances are doubles, each with its own bounds; for example, the clearance of 700
     * lies within 620..1400.
     */
    public static final ForgeConfigSpec.DoubleValue PLANET_FAMILY_CLEARANCE = number("space.planetFamilyClearance", 700.0, 620.0, 1400.0);
    public static final ForgeConfigSpec.DoubleValue PLANET_DETAIL_DISTANCE = number("space.planetDetailDistance", 6000.0, 3000.0, 12000.0);
    public static final ForgeConfigSpec.DoubleValue PLANET_FULL_SIZE_DISTANCE = number("space.planetFullSizeDistance", 550.0, 250.0, 1500.0);
    public static final ForgeConfigSpec.DoubleValue PLANET_POINT_DISTANCE = number("space.planetPointDistance", 2600.0, 1800.0, 6000.0);
    public static final ForgeConfigSpec.BooleanValue SURFACE_MATCHED_MAPS = flag("space.surfaceMatchedPlanetMaps", true, "Show orbital colours and geography sampled from generated surfaces. Original Earth, Moon, Namek, stars and gas-giant artwork stays unchanged.");
    public static final ForgeConfigSpec.BooleanValue RARE_PLANETS = flag("planets.rareWorlds", true, "Discover stained-glass and toxic worlds outside the home system. Saved bodies and visited surfaces retain their original palette.");
    /**
     * A percent capped at 50 rather than 100, with a default of 12.
     */
    public static final ForgeConfigSpec.IntValue RARE_PLANET_CHANCE = integer("planets.rareWorldChancePercent", 12, 0, 50);
    public static final ForgeConfigSpec.DoubleValue RARE_PLANET_DISTANCE = number("planets.rareWorldMinimumDistance", 4500.0, 3450.0, 12000.0);
    public static final ForgeConfigSpec.BooleanValue EXOTIC_WORLDS = flag("features.exoticWorlds", true, "Discover new themed planets beyond the starting area. Registered surfaces and claims keep their existing palettes.");
    public static final ForgeConfigSpec.BooleanValue VARIED_MOONS = flag("features.variedMoons", true, "New unvisited moons may have ice-shell oceans, sulfur, obsidian, crystal or iron-dust geology. Earth Moon is unchanged.");
    public static final ForgeConfigSpec.IntValue EXOTIC_CHANCE = integer("planets.exoticChancePercent", 18, 0, 100);
    public static final ForgeConfigSpec.BooleanValue TREASURE_PLANET = flag("features.treasurePlanet", true, "One hidden legendary Treasure Planet, its locator and persistent vault.");
    /**
     * Counted per ten thousand, so the default 25 is 0.25 percent and 10000 is certainty.
     */
    public static final ForgeConfigSpec.IntValue TREASURE_KEY_CHANCE = integer("treasure.missionKeyChancePerTenThousand", 25, 0, 10000);
    public static final ForgeConfigSpec.IntValue EXOTIC_MOB_CAP = integer("planets.exoticMobLocalCap", 12, 0, 32);
    public static final ForgeConfigSpec.DoubleValue METAL_ENEMY_HEALTH = number("planets.metalEnemyHealthMultiplier", 1.0, .1, 20);
    public static final ForgeConfigSpec.DoubleValue METAL_ENEMY_DAMAGE = number("planets.metalEnemyDamageMultiplier", 1.0, .1, 20);
    public static final ForgeConfigSpec.BooleanValue TOXIC_WATER = flag("planets.toxicWaterPoison", true, "Green water on new toxic worlds briefly poisons swimmers. No atmospheric damage; shelter and flight remain safe.");
    /**
     * Scale limited to 1.0..1.75, with a default of 1.35.
     */
    public static final ForgeConfigSpec.DoubleValue BLACK_HOLE_SCALE = number("space.blackHoleScale", 1.35, 1.0, 1.75);
    public static final ForgeConfigSpec.BooleanValue GLIND_BODY_WISH = flag("features.glindBodyWish", true, "Allow a Glind mind to wish for a Saiyan body. Existing identities and restrictions survive disabling this switch.");
    public static final ForgeConfigSpec.BooleanValue PLAYER_BODY_SWAP = flag("wishes.consentingPlayerBodySwap", true, "Allow explicit, target-specific consent to exchange bodies. Requires server PvP to be enabled; inventories, TP and learned progression stay with each mind.");
    /**
     * 2400 ticks is 2 minutes; the bounds 200 and 12000 are 10 seconds and 10 minutes.
     */
    public static final ForgeConfigSpec.IntValue BODY_CONSENT_TICKS = integer("wishes.bodySwapConsentTicks", 2400, 200, 12000);
    public static final ForgeConfigSpec.IntValue ROSE_SUPER_LEVEL = integer("wishes.roseSuperSaiyanLevel", 1, 1, 7);
    public static final ForgeConfigSpec.IntValue SUPER_WISH_TIMEOUT = integer("wishes.superShenronChoiceSeconds", 90, 30, 300);
    /**
     * Built after every field above. A key declared below this line would be added to the builder
     * after build() and would not be part of this spec.
     */
    public static final ForgeConfigSpec SPEC = B.build();
    private V1Config() {}
    /**
     * B.comment attaches its text to the next entry defined, so it must come directly before
     * define in this one chain.
     */
    private static ForgeConfigSpec.BooleanValue flag(String path, boolean value, String comment) { return B.comment(comment).define(path, value); }
    /**
     * These int parameter types select the int overload of defineInRange, which returns an
     * IntValue bounded inclusively by min and max.
     */
    private static ForgeConfigSpec.IntValue integer(String path, int value, int min, int max) { return B.defineInRange(path, value, min, max); }
    /**
     * The same call with double parameters selects the double overload and returns a DoubleValue.
     */
    private static ForgeConfigSpec.DoubleValue number(String path, double value, double min, double max) { return B.defineInRange(path, value, min, max); }
    /**
     * Checks SPEC.isLoaded first, so a read before the config is loaded returns the declared
     * default instead. For example, SHENRON_COOLDOWN yields 600 at that point and the stored value
     * afterwards.
     */
    public static <T> T value(ForgeConfigSpec.ConfigValue<T> entry) { return SPEC.isLoaded() ? entry.get() : entry.getDefault(); }
}
