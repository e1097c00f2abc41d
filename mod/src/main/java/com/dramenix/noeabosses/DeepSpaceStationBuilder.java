/*
 * Builds a station structure from a bundled legacy schematic into a server level in slices, a
 * fixed number of blocks per tick, and spawns a guard squad when an occupied station finishes.
 * schedule loads the schematic once, centres it on the requested point and queues a build task.
 * tick advances only the queue's head task, optionally skipping blocks to carve seeded damage. On
 * completion it records the sector as generated in saved data. A static queue and a set of
 * in-progress sector ids are shared by schedule and tick, so callers must drive tick for the
 * task's level or later tasks never start.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RodBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

import org.slf4j.Logger;

public final class DeepSpaceStationBuilder {

    private static final String RESOURCE = "/data/noeabosses/structures/deep_space/abandoned_alien_station.schematic";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int BLOCKS_PER_TICK = 1_000;

    /**
     * Tasks are built strictly in order; only the head task is ever advanced.
     */
    private static final Queue<BuildTask> TASKS = new ArrayDeque<>();
    /**
     * Sector ids that are queued but not finished, so a repeated schedule call for the same sector
     * adds no second task.
     */
    private static final Set<Long> ACTIVE = new HashSet<>();

    /**
     * Volatile so the unsynchronised first read in load sees a fully built schematic published by
     * another thread.
     */
    private static volatile Schematic schematic;

    private DeepSpaceStationBuilder() {
    }

    public static void schedule(ServerLevel level, long sectorId, double x, double z, boolean occupied, boolean broken, long seed) {
        DeepSpaceSavedData data = DeepSpaceSavedData.get(level);
        // ACTIVE.add returns false when the sector is already queued, which makes this one check
        // cover both "already built" and "already pending".
        if (data.isStationSectorGenerated(sectorId) || !ACTIVE.add(sectorId)) {
            return;
        }

        Schematic loaded = load();
        if (loaded.blocks.isEmpty()) {
            // The id is released so the sector is not left marked as pending with no task behind
            // it.
            ACTIVE.remove(sectorId);
            LOGGER.error("The abandoned alien station schematic could not be loaded.");
            return;
        }

        // Centres the schematic on the given point, e.g. x = 100.7 and width 40 give an origin x
        // of 100 - 20 = 80.
        BlockPos origin = new BlockPos(
                (int) Math.floor(x) - loaded.width / 2,
                58,
                (int) Math.floor(z) - loaded.length / 2
        );
        TASKS.add(new BuildTask(level, sectorId, origin, loaded, occupied, broken, seed));
    }

    public static void tick(ServerLevel level) {
        BuildTask task = TASKS.peek();
        // A task belongs to one level; ticks of other levels return at once, leaving the head
        // task, and everything queued behind it, to wait for its own level.
        if (task == null || task.level != level) {
            return;
        }

        int budget = BLOCKS_PER_TICK;
        // The budget drops on every iteration, including blocks skipped as damage, so a broken
        // station finishes in the same number of ticks as an intact one.
        while (budget-- > 0 && task.index < task.schematic.blocks.size()) {
            StationBlock block = task.schematic.blocks.get(task.index++);
            if (task.broken && shouldRemoveForDamage(task, block)) {
                continue;
            }
            BlockPos position = task.origin.m_7918_(block.x, block.y, block.z);
            if (!level.m_46805_(position)) {
                level.m_46745_(position);
            }
            level.m_7731_(position, block.state, 2);
        }

        // Completion is checked after the loop so a task whose last slice ends exactly at the list
        // size finishes in that same tick.
        if (task.index >= task.schematic.blocks.size()) {
            TASKS.remove();
            ACTIVE.remove(task.sectorId);
            // Marking the sector makes later schedule calls return early even after the pending id
            // is released.
            DeepSpaceSavedData.get(level).markStationSectorGenerated(task.sectorId);
            if (task.occupied) {
                spawnFriezaGarrison(task);
            }
            LOGGER.info(
                    "Finished {} alien station {} ({} source blocks).",
                    task.occupied ? "occupied" : (task.broken ? "broken" : "abandoned"),
                    task.sectorId,
                    task.schematic.blocks.size()
            );
        }
    }

    /**
     * Decides per block whether damage removes it; the result depends only on the seed and the
     * block's schematic coordinates, so it is stable across ticks and restarts.
     */
    private static boolean shouldRemoveForDamage(BuildTask task, StationBlock block) {
        // Scattered per-block holes, deterministic for the station seed
        long noise = DeepSpaceTravel.mix64(
                task.seed ^ block.x * 73_428_767L ^ block.y * 912_931L ^ block.z * 19_349_663L
        );
        // floorMod keeps negative noise in 0..18, so roughly one block in nineteen becomes a hole.
        if (Math.floorMod(noise, 19L) == 0L) {
            return true;
        }

        // Spherical craters; the same seed yields the same craters for every block
        Random random = new Random(task.seed ^ 0x51A7105EL);
        for (int crater = 0; crater < 4; crater++) {
            // Centres lie between 16% and 84% of each dimension (18% to 86% vertically), e.g.
            // width 40 gives cx in 6.4..33.6; radii range from 5.5 to 13.
            double cx = task.schematic.width * (0.16D + random.nextDouble() * 0.68D);
            double cy = task.schematic.height * (0.18D + random.nextDouble() * 0.68D);
            double cz = task.schematic.length * (0.16D + random.nextDouble() * 0.68D);
            double radius = 5.5D + random.nextDouble() * 7.5D;
            double dx = block.x - cx;
            double dy = block.y - cy;
            double dz = block.z - cz;
            if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                return true;
            }
        }
        return false;
    }

    private static void spawnFriezaGarrison(BuildTask task) {
        // All squad randomness comes from one stream in a fixed order, so a given seed reproduces
        // tier, size, types and positions.
        Random random = new Random(task.seed ^ 0xF21E2A5EL);
        // Tier is 4..7 and squad size 8..12.
        int tier = 4 + random.nextInt(4);
        int squad = 8 + random.nextInt(5);
        for (int index = 0; index < squad; index++) {
            // Types rotate by index, so a squad of 8 gets three of the first type and slot one,
            // two and two of the other two slots... by index 0,3,6 then 1,4,7 then 2,5.
            EntityType<? extends LivingEntity> type = switch (index % 3) {
                case 0 -> MainEntities.SAGA_FRIEZA_SOLDIER.get();
                case 1 -> MainEntities.SAGA_FRIEZA_SOLDIER2.get();
                default -> MainEntities.SAGA_FRIEZA_SOLDIER3.get();
            };
            LivingEntity soldier = type.m_20615_(task.level);
            // Skipping here consumes none of the position draws, so the remaining soldiers take
            // different values from the stream.
            if (soldier == null) {
                continue;
            }

            // The second half of the squad patrols around the station in the air
            boolean patrol = index >= squad / 2;
            double x = task.origin.m_123341_() + task.schematic.width * 0.5D
                    + (random.nextDouble() - 0.5D) * (patrol ? task.schematic.width * 1.25D : task.schematic.width * 0.42D);
            double z = task.origin.m_123343_() + task.schematic.length * 0.5D
                    + (random.nextDouble() - 0.5D) * (patrol ? task.schematic.length * 1.25D : task.schematic.length * 0.42D);
            // Patrols start 24 to 48 blocks above the origin, the garrison 8 to 20.
            double y = task.origin.m_123342_() + (patrol ? 24.0D + random.nextDouble() * 24.0D : 8.0D + random.nextDouble() * 12.0D);
            soldier.m_7678_(x, y, z, random.nextFloat() * 360.0F, 0.0F);
            DeepSpaceEncounterService.configureEncounter(
                    soldier,
                    task.sectorId,
                    2,
                    "station_guard",
                    tier,
                    random,
                    patrol ? 1.2D : 1.0D,
                    patrol ? "Frieza Force Station Patrol" : "Frieza Force Garrison"
            );
            if (patrol && soldier instanceof DBSagasEntity saga) {
                saga.setFlying(true);
                soldier.m_20242_(true);
            }
            task.level.m_7967_(soldier);
            // Battle power is applied after the entity is added, using the integer read from its
            // persistent data under the key named here.
            if (soldier instanceof IBattlePower battlePower) {
                battlePower.setBattlePower(soldier.getPersistentData().m_128451_("NoeaDeepSpacePower"));
            }
        }
    }

    /**
     * Loads at most once: the first completed attempt, including a missing resource or a read
     * failure, is cached as the result for every later call.
     */
    private static Schematic load() {
        Schematic cached = schematic;
        if (cached != null) {
            return cached;
        }

        synchronized (DeepSpaceStationBuilder.class) {
            if (schematic != null) {
                return schematic;
            }

            try (InputStream stream = DeepSpaceStationBuilder.class.getResourceAsStream(RESOURCE)) {
                if (stream == null) {
                    return schematic = Schematic.EMPTY;
                }

                CompoundTag root = NbtIo.m_128939_(stream);
                // Dimensions are read as shorts and widened unsigned so values above 32767 do not
                // turn negative.
                int width = Short.toUnsignedInt(root.m_128448_("Width"));
                int height = Short.toUnsignedInt(root.m_128448_("Height"));
                int length = Short.toUnsignedInt(root.m_128448_("Length"));
                byte[] ids = root.m_128463_("Blocks");
                byte[] data = root.m_128463_("Data");

                List<StationBlock> blocks = new ArrayList<>(48_000);
                for (int y = 0; y < height; y++) {
                    for (int z = 0; z < length; z++) {
                        for (int x = 0; x < width; x++) {
                            // Legacy schematic layout: Y-major, then Z, then X
                            int index = (y * width * length) + (z * width) + x;
                            // Short arrays are tolerated: cells past the id array are skipped and
                            // a missing metadata entry counts as 0.
                            if (index >= ids.length) {
                                continue;
                            }

                            int id = Byte.toUnsignedInt(ids[index]);
                            int metadata = index < data.length ? Byte.toUnsignedInt(data[index]) : 0;
                            BlockState state = mapLegacyBlock(id, metadata);
                            // Only states that fail this check are kept, so the block list
                            // excludes them and tick never places them.
                            if (!state.m_60795_()) {
                                blocks.add(new StationBlock(x, y, z, state));
                            }
                        }
                    }
                }
                // The list is copied so the cached schematic cannot be changed through the builder
                // list.
                return schematic = new Schematic(width, height, length, List.copyOf(blocks));
            } catch (Exception exception) {
                LOGGER.error("Failed to read abandoned alien station schematic.", exception);
                return schematic = Schematic.EMPTY;
            }
        }
    }

    /**
     * Only the listed ids produce distinct states; every other id falls to the single default
     * state.
     */
    private static BlockState mapLegacyBlock(int id, int data) {
        return switch (id) {
            case 11 -> Blocks.f_50450_.m_49966_();
            case 42 -> Blocks.f_50075_.m_49966_();
            case 43 -> Blocks.f_50472_.m_49966_();
            case 95 -> Blocks.f_50203_.m_49966_();
            case 155 -> Blocks.f_50333_.m_49966_();
            case 156 -> quartzStairs(data);
            case 160 -> Blocks.f_50306_.m_49966_();
            case 169 -> Blocks.f_50386_.m_49966_();
            case 198 -> Blocks.f_50489_.m_49966_()
                    .m_61124_(RodBlock.f_52588_, rodDirection(data));
            default -> Blocks.f_50016_.m_49966_();
        };
    }

    private static BlockState quartzStairs(int metadata) {
        // The low two bits choose the facing and bit value 4 chooses the half, e.g. metadata 6
        // gives SOUTH and TOP.
        Direction facing = switch (metadata & 3) {
            case 0 -> Direction.EAST;
            case 1 -> Direction.WEST;
            case 2 -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
        Direction stairFacing = facing;
        return Blocks.f_50284_.m_49966_()
                .m_61124_(StairBlock.f_56841_, stairFacing)
                .m_61124_(StairBlock.f_56842_, (metadata & 4) != 0 ? Half.TOP : Half.BOTTOM);
    }

    private static Direction rodDirection(int metadata) {
        // Only the low three bits count; values 5, 6 and 7 all yield EAST.
        return switch (metadata & 7) {
            case 0 -> Direction.DOWN;
            case 1 -> Direction.UP;
            case 2 -> Direction.NORTH;
            case 3 -> Direction.SOUTH;
            case 4 -> Direction.WEST;
            default -> Direction.EAST;
        };
    }

    /**
     * Mutable per-build state; index is the position in the schematic's block list and is advanced
     * only by tick.
     */
    private static final class BuildTask {
        private final ServerLevel level;
        private final long sectorId;
        private final BlockPos origin;
        private final Schematic schematic;
        private final boolean occupied;
        private final boolean broken;
        private final long seed;
        private int index;

        private BuildTask(ServerLevel level, long sectorId, BlockPos origin, Schematic schematic, boolean occupied, boolean broken, long seed) {
            this.level = level;
            this.sectorId = sectorId;
            this.origin = origin;
            this.schematic = schematic;
            this.occupied = occupied;
            this.broken = broken;
            this.seed = seed;
        }
    }

    /**
     * EMPTY has no blocks, which schedule treats as a failed load.
     */
    private record Schematic(int width, int height, int length, List<StationBlock> blocks) {
        private static final Schematic EMPTY = new Schematic(0, 0, 0, List.of());
    }

    /**
     * Coordinates are relative to the schematic corner and are added to the task origin when
     * placed.
     */
    private record StationBlock(int x, int y, int z, BlockState state) {
    }
}
