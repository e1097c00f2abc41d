/*
 * Controls natural monster spawning below y = 0 in the hell world through Forge spawn events.
 * candidates swaps the potential spawn list for five undead types with fixed weights and a
 * configured maximum pack size. The placement, position and finalize hooks then allow or deny
 * spawns using shared checks: config flags, type, height band, difficulty, a game rule, block
 * light and a sturdy block beneath. Every hook returns early outside the environment, and the
 * three check hooks also ignore spawns that are not natural.
 */
package com.dramenix.noeabosses;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class HellUndeadSpawns {
    /**
     * Weights line up by index with TYPES and add up to 106, so the first type takes 40/106 of
     * weighted picks.
     */
    private static final int[] WEIGHTS = {40, 35, 20, 8, 3};

    private static final class SpawnTypes {
        private static final List<EntityType<? extends Mob>> TYPES = List.of(
                EntityType.f_20501_, EntityType.f_20524_, EntityType.f_20458_, EntityType.f_20481_, EntityType.f_20497_);
        // One spawn table per configured pack size (1 to 4).
        private static final List<List<MobSpawnSettings.SpawnerData>> TABLES = IntStream.rangeClosed(1, 4)
                .mapToObj(pack -> IntStream.range(0, TYPES.size())
                        .mapToObj(i -> new MobSpawnSettings.SpawnerData(TYPES.get(i), WEIGHTS[i], 1, pack)).toList())
                .toList();
    }

    /**
     * True only in a Level whose dimension is HellService.OTHER_WORLD, below y = 0, with the HELL
     * flag on.
     */
    public static boolean environment(LevelAccessor level, BlockPos pos) {
        return level instanceof Level world
                && world.m_46472_().equals(HellService.OTHER_WORLD)
                && pos.m_123342_() < 0
                && V1Config.value(V1Config.HELL);
    }

    public static boolean natural(MobSpawnType type) {
        return type == MobSpawnType.NATURAL || type == MobSpawnType.CHUNK_GENERATION;
    }

    /**
     * The bounds are exclusive. With a minimum of −64, y may be from −47 to −17.
     */
    public static boolean heightAllowed(int minimum, int y) {
        return y > minimum + 16 && y < -16;
    }

    private static boolean permitted(ServerLevelAccessor level, BlockPos pos, EntityType<?> type) {
        // Shared by the placement, position and finalize hooks. Only block light is checked, so
        // sky light plays no part.
        return V1Config.value(V1Config.HELL_UNDEAD)
                && SpawnTypes.TYPES.contains(type)
                && heightAllowed(level.m_141937_(), pos.m_123342_())
                && level.m_46791_() != Difficulty.PEACEFUL
                && level.m_6018_().m_46469_().m_46207_(GameRules.f_46134_)
                && level.m_45517_(LightLayer.BLOCK, pos) <= 7;
    }

    @SubscribeEvent
    public static void candidates(LevelEvent.PotentialSpawns e) {
        if (!environment(e.getLevel(), e.getPos())) return;
        // Cancelling leaves this position with no spawn candidates at all, not just fewer.
        if (!V1Config.value(V1Config.HELL_UNDEAD) || e.getMobCategory() != MobCategory.MONSTER
                || !heightAllowed(e.getLevel().m_141937_(), e.getPos().m_123342_())) {
            e.setCanceled(true);
            return;
        }
        // A copy is iterated so the live list can be emptied while looping.
        for (MobSpawnSettings.SpawnerData old : List.copyOf(e.getSpawnerDataList())) {
            e.removeSpawnerData(old);
        }
        int pack = V1Config.value(V1Config.HELL_PACK);
        // HELL_PACK must be 1 to 4, because any other value is out of range for TABLES.
        SpawnTypes.TABLES.get(pack - 1).forEach(e::addSpawnerData);
    }

    @SubscribeEvent
    public static void placement(MobSpawnEvent.SpawnPlacementCheck e) {
        if (!environment(e.getLevel().m_6018_(), e.getPos()) || !natural(e.getSpawnType())) return;
        // The block below must have a sturdy top face.
        boolean allowed = permitted(e.getLevel(), e.getPos(), e.getEntityType())
                && e.getLevel().m_8055_(e.getPos().m_7495_())
                .m_60783_(e.getLevel(), e.getPos().m_7495_(), Direction.UP);
        // Inside the environment the result is always ALLOW or DENY, which overrides the default
        // placement rules either way.
        e.setResult(allowed ? Event.Result.ALLOW : Event.Result.DENY);
    }

    @SubscribeEvent
    public static void position(MobSpawnEvent.PositionCheck e) {
        Mob mob = e.getEntity();
        BlockPos pos = mob.m_20183_();
        if (!environment(e.getLevel().m_6018_(), pos) || !natural(e.getSpawnType())) return;
        // Adds the mob's own check against the level and the level's unobstructed test for the mob
        // to the placement rules.
        boolean allowed = permitted(e.getLevel(), pos, mob.m_6095_())
                && mob.m_6914_(e.getLevel())
                && e.getLevel().m_6018_().m_45786_(mob)
                && e.getLevel().m_8055_(pos.m_7495_())
                .m_60783_(e.getLevel(), pos.m_7495_(), Direction.UP);
        e.setResult(allowed ? Event.Result.ALLOW : Event.Result.DENY);
    }

    @SubscribeEvent
    public static void finalizeSpawn(MobSpawnEvent.FinalizeSpawn e) {
        if (!environment(e.getLevel().m_6018_(), e.getEntity().m_20183_()) || !natural(e.getSpawnType())) return;
        // Re-checks the rules at the mob's actual position, and denies both the spawn and the
        // event when they fail.
        if (!permitted(e.getLevel(), e.getEntity().m_20183_(), e.getEntity().m_6095_())) {
            e.setSpawnCancelled(true);
            e.setCanceled(true);
            return;
        }
        // Zombies from these spawns get group data that rules out babies and jockeys.
        if (e.getEntity() instanceof Zombie) {
            e.setSpawnData(new Zombie.ZombieGroupData(false, false));
        }
    }

    private HellUndeadSpawns() {}
}
