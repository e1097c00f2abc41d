/*
 * Turns deep-space planet encounters into tagged, power-scaled mobs and moves each planet from
 * wild to rescued or captured as those mobs die. A faction is picked from the planet's palette,
 * id, body kind and seed. configureEncounter and configureEncounterAtPower then write the planet
 * id, faction, role and power into each mob's persistent data and scale its combat attributes from
 * that power. handleDeath reads those tags back: minion kills count toward a per-planet target,
 * and clearing it at stage 0 starts a boss or defender fight, whose death calls completePlanet to
 * finish the mission, store the status and call the mission pay step for every online player.
 * repairNearbyEncounters re-tags older mobs and respawns an enemy when none remains near the
 * player; the claim and test helpers drive the same steps directly.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.AlienInhabitantEntity;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.namek.NamekWarriorEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class DeepSpaceEncounterService {
    /**
     * Faction codes stored as an int under NoeaPlanetFaction. factionForSeed only yields 0 to 2,
     * so EARTH and ABANDONED come only from the explicit checks in factionForBody.
     */
    public static final int FACTION_SAIBAMAN = 0;
    public static final int FACTION_PEACEFUL = 1;
    public static final int FACTION_FRIEZA = 2;
    public static final int FACTION_ABANDONED = 3;
    public static final int FACTION_EARTH = 4;
    /**
     * Planet status codes passed to DeepSpaceSavedData.setPlanetStatus. Once a planet is not WILD,
     * handleDeath stops crediting kills except claim defenders under an open mission.
     */
    public static final int STATUS_WILD = 0;
    public static final int STATUS_RESCUED = 1;
    public static final int STATUS_CAPTURED = 2;
    /**
     * Role strings stored under NoeaPlanetRole. handleDeath credits only these four;
     * configureEncounterAtPower also accepts "inhabitant" when naming aliens.
     */
    public static final String ROLE_MINION = "minion";
    public static final String ROLE_BOSS = "boss";
    public static final String ROLE_DEFENDER = "defender";
    public static final String ROLE_CLAIM_DEFENDER = "claim_defender";

    private DeepSpaceEncounterService() {}

    /**
     * Folds the high 32 bits into the low ones, truncates to int and takes floorMod 3, so the
     * result is 0, 1 or 2 even for negative seeds. For example, seed 5 gives 5 mod 3 = 2 (FRIEZA),
     * and seed -1 gives 0xFFFFFFFF00000000, which truncates to 0 (SAIBAMAN).
     */
    public static int factionForSeed(long seed) {
        return Math.floorMod((int) (seed ^ (seed >>> 32)), 3);
    }

    /**
     * Palette overrides win over every body rule: palettes 9 and 10 give PEACEFUL, 11 gives FRIEZA
     * and 17 gives ABANDONED. Any other palette falls through to the three-argument overload.
     */
    public static int factionForBody(long seed, int bodyKind, long planetId, int palette) {
        return palette == 10 || palette == 9 ? FACTION_PEACEFUL
            : palette == 11 ? FACTION_FRIEZA
            : palette == 17 ? FACTION_ABANDONED
            : factionForBody(seed, bodyKind, planetId);
    }

    /**
     * Order matters. The home Earth and home moon ids are checked before body kind, so the home
     * moon is always SAIBAMAN even if it is a MOON body. Gas giants are always ABANDONED. Other
     * moons split on the low bit of mix64(seed), and every remaining body uses factionForSeed.
     */
    public static int factionForBody(long seed, int bodyKind, long planetId) {
        return planetId == DeepSpaceTravel.HOME_EARTH_ID ? FACTION_EARTH
            : planetId == DeepSpaceTravel.HOME_MOON_ID ? FACTION_SAIBAMAN
            : bodyKind == DeepSpacePlanetEntity.GAS_GIANT ? FACTION_ABANDONED
            : bodyKind == DeepSpacePlanetEntity.MOON ? ((DeepSpaceTravel.mix64(seed) & 1L) == 0L ? FACTION_ABANDONED : FACTION_SAIBAMAN)
            : factionForSeed(seed);
    }

    /**
     * Any value not matched, including FACTION_SAIBAMAN and out-of-range ints, falls to "Saibaman
     * Colony". repairNearbyEncounters matches some of these labels inside mob names.
     */
    public static String populationLabel(int faction) {
        return faction == FACTION_PEACEFUL ? "Peaceful Alien Settlement"
            : faction == FACTION_FRIEZA ? "Frieza Force Occupation"
            : faction == FACTION_ABANDONED ? "Abandoned Colony"
            : faction == FACTION_EARTH ? "Earth's Z-Fighters"
            : "Saibaman Colony";
    }

    public static int randomBattlePower(int tier, Random random, double multiplier) {
        // The tier is capped at 10 and the exponent floored at 0, so tiers of 1 or less give
        // 120000. Tier 3 gives 120000 * 2.4^2 = 691200, and tier 10 gives about 317 million.
        double base = 120000.0 * Math.pow(2.4, Math.max(0, Math.min(10, tier) - 1));
        // The variance is uniform in [0.72, 1.40), so a tier-3 base of 691200 spans about 497664
        // to 967680 before the multiplier and tuning.
        double variance = 0.72 + random.nextDouble() * 0.68;
        // After V095GameplayTuning adjusts the value, it is floored at 1200. The int cast
        // saturates at Integer.MAX_VALUE for larger doubles.
        return (int) Math.max(1200.0, V095GameplayTuning.deepSpaceEnemyPower(base * variance * multiplier));
    }

    /**
     * Consumes one nextDouble from the caller's Random, so later draws from the same instance
     * (spawn yaw, boss picks) shift accordingly.
     */
    public static void configureEncounter(LivingEntity living, long planetId, int faction, String role, int tier, Random random, double multiplier, String name) {
        int power = randomBattlePower(tier, random, multiplier);
        configureEncounterAtPower(living, planetId, faction, role, tier, power, name);
    }

    public static void configureEncounterAtPower(LivingEntity living, long planetId, int faction, String role, int tier, double exactPower, String name) {
        // Alien inhabitants take their appearance from the region seed when the level is a
        // ServerLevel and the region exists, and otherwise from mix64(planetId). Their passed-in
        // name is discarded for species name plus "Inhabitant" or "Guardian", and they are flagged
        // NoeaPeacefulAlien.
        if (living instanceof AlienInhabitantEntity alien) {
            PlanetRegionData.Region region = living.m_9236_() instanceof ServerLevel level
                ? PlanetRegionData.get(level).get(planetId) : null;
            long seed = region != null ? region.seed() : DeepSpaceTravel.mix64(planetId);
            // floorMod keeps the variant in 0 to 15 even when the UUID hash is negative.
            alien.appearance(seed, Math.floorMod(living.m_20148_().hashCode(), 16));
            name = alien.species().name() + " " + (ROLE_MINION.equals(role) || "inhabitant".equals(role) ? "Inhabitant" : "Guardian"); living.getPersistentData().m_128379_("NoeaPeacefulAlien", true);
        }
        // Non-finite power (NaN or infinity) becomes Integer.MAX_VALUE, and finite values are
        // floored at 1. The exact double is kept, so powers above the int range survive in
        // NoeaDeepSpacePowerExact.
        double safePower = Double.isFinite(exactPower) ? Math.max(1.0, exactPower) : Integer.MAX_VALUE;
        // This is the int copy for engine APIs, clamped to the int range. For example, an exact
        // 3.0E9 stores 2147483647 here while the exact tag keeps 3.0E9.
        int enginePower = (int) Math.max(1.0, Math.min((double) Integer.MAX_VALUE, safePower));
        // These tags are what handleDeath, transferTransformation, finishTransformation and
        // repairNearbyEncounters read back, so renaming a key breaks all of them.
        living.getPersistentData().m_128356_("NoeaPlanetId", planetId);
        living.getPersistentData().m_128405_("NoeaPlanetFaction", faction);
        living.getPersistentData().m_128359_("NoeaPlanetRole", role);
        living.getPersistentData().m_128405_("NoeaDeepSpacePower", enginePower);
        // Curve 2 marks the current scaling. repairNearbyEncounters reconfigures minions and
        // bosses whose curve is below 2, so writing it stops repeated reconfiguration.
        living.getPersistentData().m_128405_("NoeaEncounterCurve", 2);
        living.getPersistentData().m_128347_("NoeaDeepSpacePowerExact", safePower);
        if (living instanceof Mob mob) mob.m_21530_();
        // refillHealth is true, so the entity starts at its new maximum rather than at a
        // proportion of the old one.
        applyEncounterCombatStats(living, safePower, true);
        if (living instanceof IBattlePower battlePower) battlePower.setBattlePower(enginePower);
        if (living instanceof DBSagasEntity saga) {
            saga.setBattlePower(enginePower);
            // AI tier is 1 + tier/2 capped at 4: tier 1 gives 1, tier 3 gives 2 and tier 6 or more
            // gives 4.
            saga.setAiTierById(Math.min(4, 1 + tier / 2));
            saga.setKiBlastDamage((float) Math.min(2.5E08,
                TournamentCombatScaling.forPower(safePower).ki()));
        }
        // The displayed name uses the exact power, not the int-clamped value, so it can show more
        // than 2147483647.
        living.m_6593_(Component.m_237113_(name + " - BP " + DeepSpaceTravel.formatPower(safePower)));
        living.m_20340_(true);
    }

    /**
     * Does nothing unless the old entity carries both the power and planet-id tags. Only listed
     * keys present on the old entity are written to the replacement, so absent owner tags stay
     * absent. Battle power comes from the int tag, not the exact one.
     */
    public static void transferTransformation(DBSagasEntity old, DBSagasEntity replacement) {
        CompoundTag source = old.getPersistentData();
        if (!source.m_128441_("NoeaDeepSpacePower") || !source.m_128441_("NoeaPlanetId")) return;
        for (String key : List.of("NoeaPlanetId", "NoeaPlanetFaction", "NoeaPlanetRole", "NoeaDeepSpacePower",
            "NoeaDeepSpacePowerExact", "NoeaEncounterCurve", "NoeaDefendedOwner", "NoeaDefendedOwnerName")) {
            if (source.m_128441_(key)) replacement.getPersistentData().m_128365_(key, source.m_128423_(key).m_6426_());
        }
        replacement.setBattlePower(source.m_128451_("NoeaDeepSpacePower"));
        replacement.m_21530_();
        replacement.m_6593_(old.m_7770_());
        replacement.m_20340_(old.m_20151_());
    }

    /**
     * Re-scales a transformed entity from its stored power, preferring the exact double over the
     * int tag. Because stats are applied with refill, the final health is either full or, when
     * restoreHealth is false, exactly half of m_21233_; the pre-transformation amount is not kept.
     */
    public static void finishTransformation(DBSagasEntity entity, boolean restoreHealth) {
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128441_("NoeaDeepSpacePower") || !data.m_128441_("NoeaPlanetId")) return;
        double power = data.m_128441_("NoeaDeepSpacePowerExact")
            ? data.m_128459_("NoeaDeepSpacePowerExact") : data.m_128451_("NoeaDeepSpacePower");
        applyEncounterCombatStats(entity, power, true);
        entity.setKiBlastDamage((float) Math.min(2.5E08,
            TournamentCombatScaling.forPower(power).ki()));
        if (!restoreHealth) entity.m_21153_(entity.m_21233_() * 0.5F);
    }

    static void applyEncounterCombatStats(LivingEntity living, double exactPower, boolean refillHealth) {
        // Non-finite power falls back to 2.0E9 here, while configureEncounterAtPower uses
        // Integer.MAX_VALUE; both floor finite values at 1.
        double safePower = Double.isFinite(exactPower) ? Math.max(1.0, exactPower) : 2.0E9;
        TournamentCombatScaling.Stats scaled = TournamentCombatScaling.forPower(safePower);
        // The ratio of m_21223_ to m_21233_ is captured before the attributes change, clamped to
        // 0..1, with the divisor floored at 1 to avoid dividing by zero.
        double oldMax = Math.max(1.0, living.m_21233_());
        double ratio = Math.max(0.0, Math.min(1.0, living.m_21223_() / oldMax));
        // Entities without this attribute skip it silently. The scaled health is multiplied by the
        // alien config value only for AlienInhabitantEntity, then capped at 2.5E8.
        if (living.m_21051_(Attributes.f_22276_) != null) {
            double configuredHealth = living instanceof AlienInhabitantEntity
                ? V1Config.value(V1Config.ALIEN_HEALTH) : 1.0D;
            living.m_21051_(Attributes.f_22276_).m_22100_(
                Math.min(2.5E08, scaled.health() * configuredHealth));
        }
        // Melee also uses the alien config multiplier only for inhabitants, and unlike health it
        // has no cap.
        if (living.m_21051_(Attributes.f_22281_) != null) {
            double configuredDamage = living instanceof AlienInhabitantEntity
                ? V1Config.value(V1Config.ALIEN_DAMAGE) : 1.0D;
            living.m_21051_(Attributes.f_22281_).m_22100_(scaled.melee() * configuredDamage);
        }
        // Without refill the old proportion is kept, with a minimum of 1. For example, 50 of 100
        // before and a new maximum of 400 gives 200.
        living.m_21153_(refillHealth ? living.m_21233_() : Math.max(1.0F, (float) (living.m_21233_() * ratio)));
    }

    /**
     * Returns true when the death was credited, already credited or deliberately ignored. Returns
     * false when the mob is on Namek, has no role, or does not belong to the planet the player is
     * currently on. The credited flag on the mob makes repeat calls return early, so one death
     * never counts twice.
     */
    public static boolean handleDeath(ServerLevel level, LivingEntity living, ServerPlayer player) {
        if (living.getPersistentData().m_128471_("NoeaPlanetDefeatCredited")) return true;
        long planetId = living.getPersistentData().m_128454_("NoeaPlanetId");
        if (planetId == CanonicalSolarSystem.NAMEK_ID) return false;
        int faction = living.getPersistentData().m_128451_("NoeaPlanetFaction");
        String role = living.getPersistentData().m_128461_("NoeaPlanetRole");
        CompoundTag data = player.getPersistentData();
        // The player must be on the planet surface dimension, or in the overworld for home Earth.
        // The player's NoeaDeepSpacePlanetId must equal the mob's planet.
        boolean activePlanet = player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
            || (planetId == DeepSpaceTravel.HOME_EARTH_ID && player.m_9236_().m_46472_().equals(Level.f_46428_));
        if (role.isBlank() || !activePlanet || !data.m_128441_("NoeaDeepSpacePlanetId")
            || data.m_128454_("NoeaDeepSpacePlanetId") != planetId) return false;
        // Roles outside the four known ones return true without any credit or mission
        // contribution.
        if (!ROLE_MINION.equals(role) && !ROLE_BOSS.equals(role) && !ROLE_DEFENDER.equals(role)
            && !ROLE_CLAIM_DEFENDER.equals(role)) return true;
        PlanetMissionData store = PlanetMissionData.get(level);
        PlanetMissionData.Mission mission = store.mission(planetId);
        // On a rescued or captured planet, only a claim defender killed under an open, incomplete
        // mission continues; every other death returns true without credit.
        if (DeepSpaceSavedData.get(level).getPlanetStatus(planetId) != STATUS_WILD
            && (mission == null || mission.complete || !ROLE_CLAIM_DEFENDER.equals(role))) return true;
        // The flag is set before any contribution so a re-entrant call during completion cannot
        // credit the same mob again.
        living.getPersistentData().m_128379_("NoeaPlanetDefeatCredited", true);
        PlanetMissionService.contribute(player, planetId);
        // A boss yields RESCUED with boss credit, and both defender roles yield CAPTURED without
        // it. completePlanet may still override this for mission mode 1.
        if (ROLE_BOSS.equals(role)) {
            completePlanet(level, player, planetId, STATUS_RESCUED, true);
            return true;
        }
        if (ROLE_DEFENDER.equals(role)) {
            completePlanet(level, player, planetId, STATUS_CAPTURED, false);
            return true;
        }
        if (ROLE_CLAIM_DEFENDER.equals(role)) {
            completePlanet(level, player, planetId, STATUS_CAPTURED, false);
            return true;
        }
        if (!ROLE_MINION.equals(role)) return true;
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        // The kill target is 3 + max(1, tier): tiers 0 and 1 need 4 kills, and tier 5 needs 8.
        int target = 3 + Math.max(1, data.m_128451_("NoeaDeepSpacePlanetTier"));
        boolean cleared = saved.recordPlanetMinionKill(planetId, target);
        PlanetMissionService.syncAll(level, planetId);
        // Only the kill that clears the wave while the stage is 0, and whose setPlanetStage to 1
        // succeeds, starts the final fight. The fight spawns one block above the dead mob.
        if (cleared && saved.getPlanetStage(planetId) == 0 && saved.setPlanetStage(planetId, 1)) {
            beginFinalEncounter(level, player, planetId, faction, living.m_20185_(),
                living.m_20186_() + 1.0D, living.m_20189_());
        }
        return true;
    }

    /**
     * The Random is seeded from the player's planet seed, the planet id and a constant, so a given
     * planet always rolls the same commander or champion. FRIEZA spawns an occupation boss,
     * PEACEFUL an alien defender and EARTH a random Z-fighter defender. Every other faction,
     * including SAIBAMAN and ABANDONED, completes the planet as RESCUED immediately with no fight.
     */
    private static void beginFinalEncounter(ServerLevel level, ServerPlayer player, long planetId, int faction,
            double x, double y, double z) {
        int tier = Math.max(1, player.getPersistentData().m_128451_("NoeaDeepSpacePlanetTier"));
        long seed = player.getPersistentData().m_128454_("NoeaDeepSpacePlanetSeed");
        Random random = new Random(seed ^ planetId ^ 0x5a17b055L);
        if (faction == FACTION_FRIEZA) {
            BossChoice choice = occupationBoss(random);
            spawnBoss(level, x, y, z, choice.type(), planetId, faction, ROLE_BOSS, tier, random, choice.label());
            player.m_5661_(Component.m_237113_("The occupation force is broken - its commander has entered the fight!"), false);
        } else if (faction == FACTION_PEACEFUL || faction == FACTION_EARTH) {
            spawnBoss(level, x, y, z, faction == FACTION_PEACEFUL
                    ? DeepSpaceEntities.ALIEN_INHABITANT.get() : zFighter(random), planetId, faction,
                ROLE_DEFENDER, tier, random, faction == FACTION_EARTH ? "Earth's Champion" : "Alien Guardian");
            player.m_5661_(Component.m_237113_(faction == FACTION_EARTH
                ? "Earth's champion has entered the final conquest battle!"
                : "The settlement's guardian has answered its cry for help!"), false);
        } else {
            completePlanet(level, player, planetId, STATUS_RESCUED, true);
        }
    }

    /** Testing helper that begins the final phase without clearing the minion wave. */
    public static boolean beginCurrentFinalEncounterForTest(ServerPlayer player) {
        // Works only on a wild planet still at stage 0. It sets stage 1 itself, recomputes the
        // faction from the player's stored planet tags, and spawns four blocks along +z from the
        // player.
        long planetId = currentTestPlanet(player);
        if (planetId == Long.MIN_VALUE) return false;
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(player.m_284548_());
        if (saved.getPlanetStatus(planetId) != STATUS_WILD || saved.getPlanetStage(planetId) != 0) return false;
        saved.setPlanetStage(planetId, 1);
        CompoundTag data = player.getPersistentData();
        int faction = factionForBody(data.m_128454_("NoeaDeepSpacePlanetSeed"),
            data.m_128451_("NoeaDeepSpacePlanetBodyKind"), planetId, data.m_128451_("NoeaDeepSpacePlanetPalette"));
        beginFinalEncounter(player.m_284548_(), player, planetId, faction, player.m_20185_(),
            player.m_20186_() + 1.0D, player.m_20189_() + 4.0D);
        return true;
    }

    /** Testing helper that completes the current planet without its boss fight. */
    public static boolean completeCurrentPlanetForTest(ServerPlayer player, boolean rescued) {
        long planetId = currentTestPlanet(player);
        if (planetId == Long.MIN_VALUE) return false;
        // The rescued flag doubles as the boss-defeated flag, so a captured test completion never
        // counts a boss.
        completePlanet(player.m_284548_(), player, planetId, rescued ? STATUS_RESCUED : STATUS_CAPTURED, rescued);
        return true;
    }

    /** Testing helper: puts the current planet back to its untouched state. */
    public static boolean resetCurrentPlanetForTest(ServerPlayer player) {
        // Clears saved encounter and mission state, then discards every non-player living entity
        // tagged with this planet within 192 blocks horizontally of the planet's cell coordinates,
        // across the full level height. Finally, any loaded space planet entity is set back to
        // WILD with an empty owner.
        long planetId = currentTestPlanet(player);
        if (planetId == Long.MIN_VALUE) return false;
        DeepSpaceSavedData.get(player.m_284548_()).resetPlanetEncounter(planetId);
        PlanetMissionData.get(player.m_284548_()).reset(planetId);
        int x = DeepSpaceTravel.cellX(planetId);
        int z = DeepSpaceTravel.cellZ(planetId);
        AABB box = new AABB(x - 192, player.m_284548_().m_141937_(), z - 192, x + 192,
            player.m_284548_().m_151558_(), z + 192);
        for (LivingEntity living : player.m_284548_().m_6443_(LivingEntity.class, box,
                entity -> !(entity instanceof ServerPlayer)
                    && entity.getPersistentData().m_128454_("NoeaPlanetId") == planetId)) {
            living.m_146870_();
        }
        syncLoadedPlanet(player.m_284548_(), planetId, STATUS_WILD, "");
        return true;
    }

    /**
     * Long.MIN_VALUE is the "no usable planet" result: off the surface dimension, no stored planet
     * id, or a protected world.
     */
    private static long currentTestPlanet(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) return Long.MIN_VALUE;
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("NoeaDeepSpacePlanetId")) return Long.MIN_VALUE;
        long planetId = data.m_128454_("NoeaDeepSpacePlanetId");
        return CanonicalSolarSystem.isProtectedWorld(planetId) ? Long.MIN_VALUE : planetId;
    }

    /**
     * If the entity type cannot be created, nothing spawns and no message is suppressed, because
     * the callers send their message regardless. Y is raised to at least the heightmap at that
     * column, so a spawn below ground is lifted onto it.
     */
    private static void spawnBoss(ServerLevel level, double x, double y, double z, EntityType<? extends LivingEntity> type,
            long planetId, int faction, String role, int tier, Random random, String name) {
        var boss = type.m_20615_(level);
        if (boss == null) return;
        int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (int) Math.floor(x), (int) Math.floor(z));
        boss.m_7678_(x, Math.max(y, ground), z, random.nextFloat() * 360.0F, 0.0F);
        // The 2.15 multiplier makes a boss 2.15 times the pre-tuning base of a minion with the
        // same tier and variance roll.
        configureEncounter(boss, planetId, faction, role, tier, random, 2.15, name);
        if (boss instanceof Mob mob) mob.m_21530_();
        level.m_7967_(boss);
        // Battle power is set again after the entity joins the level, from the int tag written by
        // configureEncounter.
        if (boss instanceof IBattlePower battlePower) battlePower.setBattlePower(boss.getPersistentData().m_128451_("NoeaDeepSpacePower"));
    }

    /**
     * Roll 0 (1%) gives Frieza, rolls 1 to 13 (13%) Dodoria and rolls 14 to 27 (14%) Zarbon. The
     * remaining 72% draws again and splits evenly five ways, 14.4% each, over the Ginyu Force.
     */
    private static BossChoice occupationBoss(Random random) {
        int roll = random.nextInt(100);
        if (roll == 0) {
            return new BossChoice(MainEntities.SAGA_FREEZER_FIRST.get(), "Frieza - Occupation Overlord");
        }
        if (roll < 14) {
            return new BossChoice(MainEntities.SAGA_DODORIA.get(), "Dodoria - Occupation Commander");
        }
        if (roll < 28) {
            return new BossChoice(MainEntities.SAGA_ZARBON.get(), "Zarbon - Occupation Commander");
        }
        return switch (random.nextInt(5)) {
            case 0 -> new BossChoice(MainEntities.SAGA_GULDO.get(), "Guldo - Ginyu Force");
            case 1 -> new BossChoice(MainEntities.SAGA_RECOOME.get(), "Recoome - Ginyu Force");
            case 2 -> new BossChoice(MainEntities.SAGA_BURTER.get(), "Burter - Ginyu Force");
            case 3 -> new BossChoice(MainEntities.SAGA_JEICE.get(), "Jeice - Ginyu Force");
            default -> new BossChoice(MainEntities.SAGA_GINYU.get(), "Captain Ginyu");
        };
    }

    /**
     * Run for one player on their current planet: it first respawns a missing enemy if needed,
     * then scans living non-player entities in a box 180 blocks wide each way horizontally and 100
     * vertically. Each is either migrated, reconfigured from the older curve, restored from stored
     * power, or re-tagged by name.
     */
    public static void repairNearbyEncounters(ServerPlayer player) {
        long planetId = player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId");
        if (planetId == CanonicalSolarSystem.NAMEK_ID) return;
        long seed = player.getPersistentData().m_128454_("NoeaDeepSpacePlanetSeed");
        int tier = Math.max(1, player.getPersistentData().m_128451_("NoeaDeepSpacePlanetTier"));
        int bodyKind = player.getPersistentData().m_128451_("NoeaDeepSpacePlanetBodyKind");
        int faction = factionForBody(seed, bodyKind, planetId, player.getPersistentData().m_128451_("NoeaDeepSpacePlanetPalette"));
        recoverStrandedEncounter(player, planetId, faction, tier, seed);
        AABB box = player.m_20191_().m_82377_(180.0, 100.0, 180.0);
        for (LivingEntity living : player.m_284548_().m_6443_(LivingEntity.class, box,
                entity -> !(entity instanceof ServerPlayer) && entity.m_6084_())) {
            // A migrated Namek warrior has already been replaced and discarded, so it is skipped.
            if (migratePlanetInhabitant(living, planetId, tier)) continue;
            String role = living.getPersistentData().m_128461_("NoeaPlanetRole");
            // Minions and bosses still on an older curve are reconfigured with a Random seeded
            // from the planet seed and the mob's UUID bits, so the result is stable per mob. Their
            // life ratio is restored afterwards, because configureEncounter refills to full.
            if (living.getPersistentData().m_128454_("NoeaPlanetId") == planetId
                    && living.getPersistentData().m_128451_("NoeaEncounterCurve") < 2
                    && (ROLE_MINION.equals(role) || ROLE_BOSS.equals(role))) {
                float lifeRatio = living.m_21223_() / Math.max(1.0F, living.m_21233_());
                configureEncounter(living, planetId, faction, role, tier,
                    new Random(seed ^ living.m_20148_().getMostSignificantBits()),
                    ROLE_BOSS.equals(role) ? 2.15 : 1.0,
                    ROLE_BOSS.equals(role) ? "Occupation Commander" : populationLabel(faction));
                living.m_21153_(Math.max(1.0F, living.m_21233_() * lifeRatio));
            }
            // Any entity with stored power that implements IBattlePower, including one just
            // reconfigured above, gets its battle power and stats reapplied without refill, and
            // then skips the name check.
            int preservedPower = living.getPersistentData().m_128451_("NoeaDeepSpacePower");
            if (preservedPower > 0 && living instanceof IBattlePower battlePower) {
                battlePower.setBattlePower(preservedPower);
                double exact = living.getPersistentData().m_128441_("NoeaDeepSpacePowerExact")
                    ? living.getPersistentData().m_128459_("NoeaDeepSpacePowerExact") : preservedPower;
                applyEncounterCombatStats(living, exact, false);
                if (living instanceof Mob mob) mob.m_21530_();
                continue;
            }
            // Without stored power, only mobs named with a population label are re-tagged as minions.
            String name = living.m_7770_() == null ? "" : living.m_7770_().getString();
            if (name.contains("Saibaman Colony") || name.contains("Peaceful Namekian Village")
                    || name.contains("Frieza Force Occupation") || name.contains("Earth's Z-Fighters")) {
                // Seeding from planet seed, planet id and UUID bits gives each re-tagged mob its
                // own repeatable power roll.
                Random random = new Random(seed ^ planetId ^ living.m_20148_().getMostSignificantBits());
                configureEncounter(living, planetId, faction, ROLE_MINION, tier, random, 1.0, populationLabel(faction));
                if (living instanceof Mob mob) mob.m_21530_();
            }
        }
    }

    /**
     * Applies only to tagged Namek warriors on the planet surface dimension away from Namek. The
     * warrior's full saved data is loaded into a new alien inhabitant with the UUID removed, so
     * the replacement does not reuse the old entity's id.
     */
    private static boolean migratePlanetInhabitant(LivingEntity living, long planetId, int tier) {
        if (!(living instanceof NamekWarriorEntity)
                || !living.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                || planetId == CanonicalSolarSystem.NAMEK_ID
                || !living.getPersistentData().m_128441_("NoeaPlanetId")) return false;
        ServerLevel level = (ServerLevel) living.m_9236_();
        AlienInhabitantEntity replacement = DeepSpaceEntities.ALIEN_INHABITANT.get().m_20615_(level);
        if (replacement == null) return false;
        CompoundTag saved = new CompoundTag();
        living.m_20240_(saved);
        saved.m_128473_("UUID");
        replacement.m_20258_(saved);
        float ratio = living.m_21223_() / Math.max(1.0F, living.m_21233_());
        CompoundTag data = living.getPersistentData();
        // Prefers the exact power; otherwise the int tag is floored at 1 so a missing tag still
        // yields a valid power.
        double power = data.m_128441_("NoeaDeepSpacePowerExact") ? data.m_128459_("NoeaDeepSpacePowerExact") : Math.max(1, data.m_128451_("NoeaDeepSpacePower"));
        configureEncounterAtPower(replacement, planetId, data.m_128451_("NoeaPlanetFaction"),
            data.m_128461_("NoeaPlanetRole"), tier, power, "Alien Inhabitant");
        // configureEncounterAtPower refills to full, so the warrior's proportion is reapplied
        // afterwards.
        replacement.m_21153_(Math.max(1.0F, replacement.m_21233_() * ratio));
        // If the level refuses the replacement, the original warrior stays and false lets the
        // caller continue with it.
        if (!level.m_7967_(replacement)) return false;
        living.m_146870_();
        return true;
    }

    /**
     * Skipped for non-wild planets and ABANDONED ones. The search runs at most once per 600 units
     * of the level's m_46467_ value, stored per player in NoeaEncounterSearchAt.
     */
    private static void recoverStrandedEncounter(ServerPlayer player, long planetId, int faction, int tier, long seed) {
        ServerLevel level = player.m_284548_();
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        if (saved.getPlanetStatus(planetId) != STATUS_WILD || faction == FACTION_ABANDONED) return;
        CompoundTag data = player.getPersistentData();
        long now = level.m_46467_();
        if (now - data.m_128454_("NoeaEncounterSearchAt") < 600L) return;
        data.m_128356_("NoeaEncounterSearchAt", now);
        // Stops if any living entity tagged for this planet within 128 blocks counts as a live
        // opponent: a minion while the stage is 0, or any boss or defender.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof LivingEntity living && living.m_6084_()
                    && entity.getPersistentData().m_128441_("NoeaPlanetId")
                    && entity.getPersistentData().m_128454_("NoeaPlanetId") == planetId
                    && entity.m_20280_(player) < 128.0 * 128.0
                    && ((saved.getPlanetStage(planetId) == 0
                        && ROLE_MINION.equals(entity.getPersistentData().m_128461_("NoeaPlanetRole")))
                        || ROLE_BOSS.equals(entity.getPersistentData().m_128461_("NoeaPlanetRole"))
                        || ROLE_DEFENDER.equals(entity.getPersistentData().m_128461_("NoeaPlanetRole")))) return;
        }
        // Mixing in the current m_46467_ value makes each recovery attempt roll differently.
        Random random = new Random(seed ^ now);
        // Try sixteen points on a ring around the player for a safe spawn spot.
        for (int attempt = 0; attempt < 16; attempt++) {
            // Angles step by pi/8 at radius 18. For example, attempt 4 is angle pi/2, 18 blocks
            // along +z from the player.
            double angle = attempt * Math.PI / 8.0D;
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * 18.0D);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * 18.0D);
            // Columns whose chunk (block coordinate >> 4) fails m_7232_ are skipped so the check
            // never reads unavailable terrain.
            if (!level.m_7232_(x >> 4, z >> 4)) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            // Columns whose surface is at or one above m_141937_ are treated as having no ground.
            if (y <= level.m_141937_() + 1) continue;
            if (!level.m_8055_(pos.m_7495_()).m_60804_(level, pos.m_7495_())
                    || !level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) continue;
            // At stage 1 the empty spot hosts the final fight instead of a minion, so a lost boss
            // or defender is re-spawned.
            if (saved.getPlanetStage(planetId) == 1) {
                beginFinalEncounter(level, player, planetId, faction, x + 0.5D, y, z + 0.5D);
                return;
            }
            // The attempt index is passed to encounterType, so the enemy type can vary with the
            // spot that succeeds.
            var enemy = DeepSpacePlanetBuilder.encounterType(faction, attempt).m_20615_(level);
            if (enemy == null) continue;
            enemy.m_7678_(x + 0.5D, y, z + 0.5D, random.nextFloat() * 360.0F, 0.0F);
            configureEncounter(enemy, planetId, faction, ROLE_MINION, tier, random, 1.0, populationLabel(faction));
            // The message is sent only when the level accepts the entity; otherwise the next ring
            // point is tried.
            if (level.m_7967_(enemy)) {
                player.m_5661_(Component.m_237113_("A remaining defender approaches your location."), true);
                return;
            }
        }
    }

    /** Spawns the owner's guardian for a visitor contesting someone else's claimed planet. */
    public static void prepareClaimVisit(ServerLevel level, DeepSpacePlanetEntity planet, ServerPlayer player) {
        // Ignores protected and wild planets, so only rescued or captured planets can have a claim
        // guardian.
        if (CanonicalSolarSystem.isProtectedWorld(planet.getPlanetId())) return;
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        long planetId = planet.getPlanetId();
        if (saved.getPlanetStatus(planetId) == STATUS_WILD) return;
        String owner = saved.getPlanetOwner(planetId);
        String ownerId = saved.getPlanetOwnerUuid(planetId);
        // Ownership is matched by UUID string when one is stored, and otherwise by name, ignoring
        // case.
        boolean ownerVisit = !ownerId.isBlank() ? ownerId.equals(player.m_20148_().toString())
            : !owner.isBlank() && owner.equalsIgnoreCase(player.m_36316_().getName());
        // Only a non-owner holding an open mission on this planet meets its guardian.
        PlanetMissionData.Mission contract = PlanetMissionData.get(level).mission(planetId);
        if (ownerVisit || contract == null || contract.complete || !contract.owner.equals(player.m_20148_())) return;

        int cx = (int) player.m_20185_();
        int cz = (int) player.m_20189_();
        // Existing claim defenders within 128 blocks that are bound to a different owner id are
        // discarded. One bound to the current owner id suppresses a new spawn.
        AABB box = player.m_20191_().m_82377_(128.0, 128.0, 128.0);
        boolean exists = false;
        for (LivingEntity existing : level.m_6443_(LivingEntity.class, box,
                entity -> entity.m_6084_() && entity.getPersistentData().m_128454_("NoeaPlanetId") == planetId
                    && ROLE_CLAIM_DEFENDER.equals(entity.getPersistentData().m_128461_("NoeaPlanetRole")))) {
            String bondedOwner = existing.getPersistentData().m_128461_("NoeaDefendedOwner");
            if (!bondedOwner.equals(ownerId)) existing.m_146870_();
            else exists = true;
        }
        if (exists) return;

        // The salt comes from the owner UUID string when present, otherwise from the owner name,
        // so each owner gets a repeatable yaw roll on a given planet.
        long ownerSalt = ownerId.isBlank() ? owner.hashCode() : ownerId.hashCode();
        Random random = new Random(planet.getPlanetSeed() ^ planetId ^ ownerSalt ^ 0x1c1a1beefL);
        LivingEntity guard = DeepSpaceEntities.ALIEN_INHABITANT.get().m_20615_(level);
        if (guard == null) return;
        // The guard spawns seven blocks along +x and +z from the player's int-truncated position,
        // at heightmap height. Truncation is toward zero, so x = -3.7 becomes -3.
        int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            cx + 7, cz + 7);
        guard.m_7678_(cx + 7.5D, ground, cz + 7.5D, random.nextFloat() * 360.0F, 0.0F);
        // Fall back to the body's claim value when no defender power was saved.
        double defenderPower = saved.getPlanetDefenderPower(planetId);
        if (defenderPower <= 0.0) defenderPower = planet.getRequiredPower();
        configureEncounterAtPower(guard, planetId, planet.getFaction(), ROLE_CLAIM_DEFENDER, planet.getTier(),
            defenderPower, owner.isBlank() ? "Planetary Alien Guardian" : owner + "'s Alien Guardian");
        // Owner tags are written after configuration. The bonded-owner check above reads them, and
        // transferTransformation carries them over.
        guard.getPersistentData().m_128359_("NoeaDefendedOwner", ownerId);
        guard.getPersistentData().m_128359_("NoeaDefendedOwnerName", owner);
        if (guard instanceof Mob mob) mob.m_21530_();
        level.m_7967_(guard);
        player.m_5661_(Component.m_237113_(owner.isBlank()
            ? "This claimed planet is protected by a Alien guardian."
            : owner + "'s planet is protected by a BP "
                + DeepSpaceTravel.formatPower(defenderPower) + " Alien guardian."), false);
    }

    private static EntityType<? extends LivingEntity> zFighter(Random random) {
        return switch (random.nextInt(6)) {
            case 0 -> MainEntities.SAGA_GOKU_MID_BASE.get();
            case 1 -> MainEntities.SAGA_PICCOLO_EARLY.get();
            case 2 -> MainEntities.SAGA_KID_GOHAN.get();
            case 3 -> MainEntities.SAGA_KRILLIN.get();
            case 4 -> MainEntities.SAGA_TIEN_EARLY.get();
            default -> MainEntities.SAGA_YAMCHA.get();
        };
    }

    /** Completes the given planet for the player with the given status. */
    public static void completeMission(ServerPlayer player, long planetId, int statusType, boolean defeatedBoss) {
        // Public entry to completePlanet for the player's own level, with the same
        // protected-world, mission and mode-1 rules.
        completePlanet(player.m_284548_(), player, planetId, statusType, defeatedBoss);
    }

    /** Builds a temporary planet body for the mission's planet and prepares its claim guardian. */
    public static void prepareMissionClaim(ServerPlayer player, long planetId) {
        PlanetRegionData.Region region = PlanetRegionData.get(player.m_284548_()).get(planetId);
        if (region == null) return;
        DeepSpacePlanetEntity planet = DeepSpaceEntities.PLANET.get().m_20615_(player.m_284548_());
        if (planet == null) return;
        // The planet entity is only configured and handed to prepareClaimVisit; it is never added
        // to a level. Defender power is floored at 1, so the required-power fallback inside
        // prepareClaimVisit is not reached.
        planet.configure(planetId, region.seed(), Math.max(1, player.getPersistentData().m_128451_("NoeaDeepSpacePlanetTier")),
            region.palette(), Math.max(1.0, DeepSpaceSavedData.get(player.m_284548_()).getPlanetDefenderPower(planetId)),
            player.getPersistentData().m_128451_("NoeaDeepSpacePlanetBodyKind"));
        prepareClaimVisit(player.m_284548_(), planet, player);
    }

    private static void completePlanet(ServerLevel level, ServerPlayer player, long planetId, int statusType, boolean defeatedBoss) {
        // Protected worlds, a missing mission and an already complete mission all stop here before
        // any saved state changes.
        if (CanonicalSolarSystem.isProtectedWorld(planetId)) return;
        PlanetMissionData store = PlanetMissionData.get(level);
        PlanetMissionData.Mission mission = PlanetMissionService.ensure(player, planetId);
        if (mission == null || mission.complete) return;
        PlanetMissionService.contribute(player, planetId);
        // Mode 1 missions always end CAPTURED without boss credit, whatever the caller passed.
        if (mission.mode == 1) {
            statusType = STATUS_CAPTURED;
            defeatedBoss = false;
        }
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        // The stored power is the mission owner's current exact battle power when they are online
        // and have stats; otherwise the mission's own power is used.
        ServerPlayer leader = level.m_7654_().m_6846_().m_11259_(mission.owner);
        double requiredPower = leader == null ? mission.power
                : StatsProvider.get(StatsCapability.INSTANCE, leader)
                    .map(StatsData::getBattlePowerExact).orElse(mission.power);
        int tier = Math.max(1, player.getPersistentData().m_128451_("NoeaDeepSpacePlanetTier"));
        int bodyKind = player.getPersistentData().m_128451_("NoeaDeepSpacePlanetBodyKind");
        // The reward is 24000 * 2.15^(tier-1), times the body multiplier and config, capped at
        // 6E8. Tier 3 gives 24000 * 4.6225 = 110940 before the multipliers.
        float reward = (float) Math.min(6E08,
                24_000.0D * Math.pow(2.15D, tier - 1)
                * V095GameplayTuning.rewardMultiplier(bodyKind)
                * V1Config.value(V1Config.MISSION_REWARD));
        // The second value is min(30, 5 + 3 * tier): tier 1 gives 8, tier 8 gives 29 and tier 9
        // and above give 30. If finish fails, the status is not saved and nobody is paid.
        if (!store.finish(planetId, reward, Math.min(30, 5 + tier * 3), defeatedBoss)) return;
        // The planet status is saved with the mission name and owner UUID string, so the owner
        // check in prepareClaimVisit uses the UUID path.
        saved.setPlanetStatus(planetId, statusType, mission.name, mission.owner.toString(), requiredPower);
        syncLoadedPlanet(level, planetId, statusType, mission.name);
        for (ServerPlayer online : level.m_7654_().m_6846_().m_11314_()) {
            PlanetMissionService.pay(online);
        }
        PlanetMissionService.syncAll(level, planetId);
    }

    public static void syncLoadedPlanet(ServerLevel surfaceLevel, long planetId, int statusType, String owner) {
        // Updates every loaded planet entity with this id in the SPACE level; if that level is not
        // loaded, nothing changes.
        ServerLevel space = surfaceLevel.m_7654_().m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) return;
        for (Entity entity : space.m_8583_()) {
            if (entity instanceof DeepSpacePlanetEntity planet && planet.getPlanetId() == planetId) {
                planet.setClaimState(statusType, owner);
            }
        }
    }

    /**
     * Pairs the spawned entity type with the display name passed to configureEncounter.
     */
    private record BossChoice(EntityType<? extends LivingEntity> type, String label) {}
}
