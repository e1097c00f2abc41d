// Stand-in for Minecraft's natural spawner: the chunks near each player are loaded, and each tick every one of them gets one try per mob category under its cap; the try asks Forge's events as the game does (the spawn list, the placement and position checks, the spawn's finalizing). The host's plain biomes list no spawns of their own.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Event;

public final class NaturalSpawner {
    /** The chunks this many chunks around a player are kept loaded, spawn mobs and tick their blocks. */
    private static final int RANGE = 4;
    /** No mob spawns this close to a player. */
    private static final double NEAREST = 24.0D;
    /** The game's caps per category for 17 by 17 chunks, scaled to the chunks that spawn here. */
    private static final Map<MobCategory, Integer> CAPS = new EnumMap<>(Map.of(MobCategory.MONSTER, 70, MobCategory.CREATURE, 10,
            MobCategory.AMBIENT, 15, MobCategory.AXOLOTLS, 5, MobCategory.UNDERGROUND_WATER_CREATURE, 5,
            MobCategory.WATER_CREATURE, 5, MobCategory.WATER_AMBIENT, 20));

    private NaturalSpawner() {
    }

    /** The chunks near the level's players, which spawn mobs and whose blocks get random ticks. */
    public static Set<ChunkPos> near(ServerLevel level) {
        Set<ChunkPos> near = new LinkedHashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos at = player.m_146902_();
            for (int dx = -RANGE; dx <= RANGE; dx++) {
                for (int dz = -RANGE; dz <= RANGE; dz++) near.add(new ChunkPos(at.f_45578_ + dx, at.f_45579_ + dz));
            }
        }
        return near;
    }

    /** One server tick of spawning in the level, when mob spawning is on. */
    public static void tick(ServerLevel level) {
        Set<ChunkPos> near = near(level);
        if (near.isEmpty() || !level.m_46469_().m_46207_(GameRules.f_46134_)) return;
        Map<MobCategory, Integer> counts = new EnumMap<>(MobCategory.class);
        for (Entity entity : level.entityList()) counts.merge(entity.m_6095_().m_20674_(), 1, Integer::sum);
        // Creatures stay once spawned, so the game tries them every 400 ticks only.
        boolean creatures = level.m_46467_() % 400L == 0L;
        for (ChunkPos pos : near) {
            level.m_6325_(pos.f_45578_, pos.f_45579_);
            for (Map.Entry<MobCategory, Integer> cap : CAPS.entrySet()) {
                MobCategory category = cap.getKey();
                if (category == MobCategory.CREATURE && !creatures) continue;
                if (category == MobCategory.MONSTER && level.m_46791_() == Difficulty.PEACEFUL) continue;
                if (counts.getOrDefault(category, 0) >= cap.getValue() * near.size() / 289) continue;
                int spawned = spawnGroup(level, category, pos);
                if (spawned > 0) counts.merge(category, spawned, Integer::sum);
            }
        }
    }

    /** A group of up to four mobs of one spawn entry around a random place of the chunk; returns how many spawned. */
    private static int spawnGroup(ServerLevel level, MobCategory category, ChunkPos chunk) {
        RandomSource random = level.f_46441_;
        int x = chunk.m_45604_() + random.m_188503_(16);
        int z = chunk.m_45605_() + random.m_188503_(16);
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        int y = level.m_141937_() + random.m_188503_(Math.max(1, top - level.m_141937_() + 1));
        if (!free(level.m_8055_(new BlockPos(x, y, z)))) return 0;
        MobSpawnSettings.SpawnerData entry = null;
        SpawnGroupData data = null;
        int spawned = 0;
        for (int attempt = 0; attempt < 4; attempt++) {
            x += random.m_188503_(6) - random.m_188503_(6);
            z += random.m_188503_(6) - random.m_188503_(6);
            BlockPos pos = new BlockPos(x, y, z);
            ServerPlayer player = nearest(level, pos);
            if (player == null || player.m_20275_(x + 0.5D, y, z + 0.5D) < NEAREST * NEAREST) continue;
            if (entry == null) {
                entry = pick(level, category, pos, random);
                if (entry == null) return spawned;
            }
            if (!placementAllowed(level, entry, category, pos)) continue;
            if (!(entry.f_48404_.m_20615_(level) instanceof Mob mob)) return spawned;
            mob.m_7678_(x + 0.5D, y, z + 0.5D, random.m_188501_() * 360.0F, 0.0F);
            if (!positionAllowed(level, mob)) continue;
            MobSpawnEvent.FinalizeSpawn finalize = new MobSpawnEvent.FinalizeSpawn(mob, level, MobSpawnType.NATURAL, data);
            if (!MinecraftForge.EVENT_BUS.post(finalize)) {
                data = mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.NATURAL, finalize.getSpawnData(), null);
            }
            if (finalize.isSpawnCancelled() || !level.m_7967_(mob)) continue;
            if (++spawned >= entry.f_48406_) break;
        }
        return spawned;
    }

    private static boolean free(BlockState state) {
        return state.m_60795_() || !state.m_60819_().m_76178_();
    }

    private static ServerPlayer nearest(ServerLevel level, BlockPos pos) {
        ServerPlayer nearest = null;
        for (ServerPlayer player : level.m_6907_()) {
            if (nearest == null || player.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())
                    < nearest.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) nearest = player;
        }
        return nearest;
    }

    /** The spawn list Forge's listeners leave for the place, one entry of it by weight; null when none. */
    private static MobSpawnSettings.SpawnerData pick(ServerLevel level, MobCategory category, BlockPos pos, RandomSource random) {
        LevelEvent.PotentialSpawns spawns = new LevelEvent.PotentialSpawns(level, category, pos, new ArrayList<>());
        if (MinecraftForge.EVENT_BUS.post(spawns)) return null;
        List<MobSpawnSettings.SpawnerData> list = spawns.getSpawnerDataList();
        int total = 0;
        for (MobSpawnSettings.SpawnerData each : list) total += each.weight();
        if (total <= 0) return null;
        int roll = random.m_188503_(total);
        for (MobSpawnSettings.SpawnerData each : list) {
            roll -= each.weight();
            if (roll < 0) return each;
        }
        return null;
    }

    /** The placement check: ALLOW or DENY decide, else the plain rule: a free place over a sturdy top, monsters not on peaceful. */
    private static boolean placementAllowed(ServerLevel level, MobSpawnSettings.SpawnerData entry, MobCategory category, BlockPos pos) {
        MobSpawnEvent.SpawnPlacementCheck check = new MobSpawnEvent.SpawnPlacementCheck(entry.f_48404_, level, MobSpawnType.NATURAL, pos);
        MinecraftForge.EVENT_BUS.post(check);
        if (check.getResult() != Event.Result.DEFAULT) return check.getResult() == Event.Result.ALLOW;
        return free(level.m_8055_(pos)) && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                && (category != MobCategory.MONSTER || level.m_46791_() != Difficulty.PEACEFUL);
    }

    /** The position check of the made mob: ALLOW or DENY decide, else the mob must not be stuck in blocks. */
    private static boolean positionAllowed(ServerLevel level, Mob mob) {
        MobSpawnEvent.PositionCheck check = new MobSpawnEvent.PositionCheck(mob, level, MobSpawnType.NATURAL);
        MinecraftForge.EVENT_BUS.post(check);
        if (check.getResult() != Event.Result.DEFAULT) return check.getResult() == Event.Result.ALLOW;
        return mob.m_6914_(level);
    }
}
