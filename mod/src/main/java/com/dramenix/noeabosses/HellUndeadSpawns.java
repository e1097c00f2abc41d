/*
 * Replaces and polices natural monster spawning inside the hell region of HellService.OTHER_WORLD,
 * so that only the five undead types in SpawnTypes spawn there. Every handler first calls
 * environment, so spawns outside that region, or any spawn while the HELL setting is off, keep
 * vanilla behaviour. candidates swaps the biome's monster list for a weighted table. placement and
 * position then force ALLOW or DENY for natural spawns, and finalizeSpawn repeats the same
 * permitted test at the mob's final block before it joins the world.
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
    // Spawn tables for each configurable pack size (1 to 4), built lazily.
    private static final class SpawnTypes {
        private static final List<EntityType<? extends Mob>> TYPES = List.of(
                EntityType.f_20501_, EntityType.f_20524_, EntityType.f_20458_,
                EntityType.f_20481_, EntityType.f_20497_);
        /**
         * The holder class is initialised on first use, after the outer class has set WEIGHTS.
         * Entry pack-1 holds one SpawnerData per type, with that type's weight, a minimum group of
         * 1 and a maximum group of pack. For example, pack 3 gives f_20501_ weight 40 in groups of
         * 1 to 3. The weights total 106, so that type is picked about 40 times in 106.
         */
        private static final List<List<MobSpawnSettings.SpawnerData>> TABLES = IntStream.rangeClosed(1, 4)
                .mapToObj(pack -> IntStream.range(0, TYPES.size())
                        .mapToObj(index -> new MobSpawnSettings.SpawnerData(TYPES.get(index), WEIGHTS[index], 1, pack))
                        .toList())
                .toList();
    }

    private HellUndeadSpawns() {}

    /**
     * Read by index alongside TYPES, so WEIGHTS needs at least as many entries as TYPES or
     * building the tables throws.
     */
    private static final int[] WEIGHTS = {40, 35, 20, 8, 3};

    public static boolean environment(LevelAccessor access, BlockPos position) {
        return access instanceof Level level
                && level.m_46472_().equals(HellService.OTHER_WORLD)
                && OtherworldCompatibility.inHell(level, position.m_123341_(), position.m_123342_(), position.m_123343_())
                && V1Config.value(V1Config.HELL);
    }

    public static boolean natural(MobSpawnType type) {
        return type == MobSpawnType.NATURAL || type == MobSpawnType.CHUNK_GENERATION;
    }

    public static boolean heightAllowed(int bottomY, int y) {
        // Both bounds are exclusive. With bottomY -64, y from -47 to -17 passes, while -48 and -16
        // fail.
        return y > bottomY + 16 && y < -16;
    }

    /**
     * placement, position and finalizeSpawn all use this, so every stage applies the same rules:
     * the HELL_UNDEAD setting, a type from the table, the height band, a difficulty other than
     * peaceful, the game rule f_46134_, and block light of at most 7, with sky light not
     * considered.
     */
    private static boolean permitted(ServerLevelAccessor level, BlockPos position, EntityType<?> type) {
        return V1Config.value(V1Config.HELL_UNDEAD)
                && SpawnTypes.TYPES.contains(type)
                && heightAllowed(level.m_141937_(), position.m_123342_())
                && level.m_46791_() != Difficulty.PEACEFUL
                && level.m_6018_().m_46469_().m_46207_(GameRules.f_46134_)
                && level.m_45517_(LightLayer.BLOCK, position) <= 7;
    }

    @SubscribeEvent
    public static void candidates(LevelEvent.PotentialSpawns event) {
        // Outside hell the event is left untouched.
        if (!environment(event.getLevel(), event.getPos())) return;
        // Inside hell, if the feature is off, the category is not MONSTER or the position is
        // outside the height band, cancelling leaves no candidates at all, rather than falling
        // back to the biome's own list.
        if (!V1Config.value(V1Config.HELL_UNDEAD)
                || event.getMobCategory() != MobCategory.MONSTER
                || !heightAllowed(event.getLevel().m_141937_(), event.getPos().m_123342_())) {
            event.setCanceled(true);
            return;
        }
        // The list is copied first because removeSpawnerData changes the list that would otherwise
        // be iterated.
        List.copyOf(event.getSpawnerDataList()).forEach(event::removeSpawnerData);
        int pack = V1Config.value(V1Config.HELL_PACK);
        // HELL_PACK must be 1 to 4 for this lookup, and it chooses the table whose maximum group
        // size equals it.
        SpawnTypes.TABLES.get(pack - 1).forEach(event::addSpawnerData);
    }

    @SubscribeEvent
    public static void placement(MobSpawnEvent.SpawnPlacementCheck event) {
        // Only NATURAL and CHUNK_GENERATION spawns are judged here; other spawn types keep their
        // default result.
        if (!environment(event.getLevel().m_6018_(), event.getPos()) || !natural(event.getSpawnType())) return;
        // The block state below must also pass m_60783_ facing up. ALLOW overrides the vanilla
        // placement rules just as DENY does.
        boolean allowed = permitted(event.getLevel(), event.getPos(), event.getEntityType())
                && event.getLevel().m_8055_(event.getPos().m_7495_())
                        .m_60783_(event.getLevel(), event.getPos().m_7495_(), Direction.UP);
        event.setResult(allowed ? Event.Result.ALLOW : Event.Result.DENY);
    }

    @SubscribeEvent
    public static void position(MobSpawnEvent.PositionCheck event) {
        Mob mob = event.getEntity();
        BlockPos position = mob.m_20183_();
        if (!environment(event.getLevel().m_6018_(), position) || !natural(event.getSpawnType())) return;
        // Repeats the placement test at the mob's actual block position, and adds the mob's own
        // m_6914_ check and the level's m_45786_ check.
        boolean allowed = permitted(event.getLevel(), position, mob.m_6095_())
                && mob.m_6914_(event.getLevel())
                && event.getLevel().m_6018_().m_45786_(mob)
                && event.getLevel().m_8055_(position.m_7495_()).m_60783_(event.getLevel(), position.m_7495_(), Direction.UP);
        event.setResult(allowed ? Event.Result.ALLOW : Event.Result.DENY);
    }

    @SubscribeEvent
    public static void finalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!environment(event.getLevel().m_6018_(), event.getEntity().m_20183_()) || !natural(event.getSpawnType())) return;
        // A mob that fails is stopped twice over: setSpawnCancelled drops the spawn and
        // setCanceled cancels the event too.
        if (!permitted(event.getLevel(), event.getEntity().m_20183_(), event.getEntity().m_6095_())) {
            event.setSpawnCancelled(true);
            event.setCanceled(true);
            return;
        }
        // Zombies get spawn data of a ZombieGroupData built with two false flags, in place of
        // whatever data the spawner passed.
        if (event.getEntity() instanceof Zombie) {
            event.setSpawnData(new Zombie.ZombieGroupData(false, false));
        }
    }
}
