/*
 * Builds and maintains the surface of a planet's cell in a ServerLevel and fills it with its
 * faction's encounter population. ensureGenerated asks PlanetSurfaceTerrain to prepare the region
 * and, once it is ready, spawns encounters a single time and sets progress flags in
 * DeepSpaceSavedData. A second path carves a domed disc of palette blocks from a seeded height
 * function, adds biome patches and landmarks on planets, and reconciles the population on moons.
 * Saved-data flags (generated, expanded, themed, moon concrete) and the planet status decide which
 * steps run again on later calls. Heights depend only on the seed and coordinates, so decoration
 * passes can recompute the surface without reading the world.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.namek.NamekWarriorEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Builds, upgrades, and populates the generated surface for each planet cell. */
public final class DeepSpacePlanetBuilder {
    /**
     * Moon palette; moons never roll the ore slot in the column loop, so only its top, under and
     * stone entries shape the terrain.
     */
    private static final Palette MOON_PALETTE = new Palette(
            Blocks.f_50498_, Blocks.f_50542_, Blocks.f_50542_, Blocks.f_50542_, "Lunar");
    /**
     * Indexed with floorMod of the planet's palette value, so any int maps to a slot, e.g. 7 gives
     * index 1 and -1 gives index 5; biomeTheme relies on this same index order.
     */
    private static final Palette[] PALETTES = new Palette[] {
            new Palette(Blocks.f_50440_, Blocks.f_50493_, Blocks.f_50069_, Blocks.f_49996_, "Verdant"),
            new Palette(Blocks.f_49993_, Blocks.f_50352_, Blocks.f_50394_, Blocks.f_49995_, "Crimson"),
            new Palette(Blocks.f_50127_, Blocks.f_50354_, Blocks.f_152550_, Blocks.f_50264_, "Glacial"),
            new Palette(Blocks.f_50195_, Blocks.f_50259_, Blocks.f_50492_, Blocks.f_152490_, "Astral"),
            new Palette(Blocks.f_50690_, Blocks.f_50730_, Blocks.f_50137_, Blocks.f_50089_, "Warped"),
            new Palette(Blocks.f_49992_, Blocks.f_50062_, Blocks.f_152497_, Blocks.f_152505_, "Dune")
    };

    private DeepSpacePlanetBuilder() {}

    /**
     * Returns without marking anything until the prepared region reports ready. The generated flag
     * is set only after spawning, so encounters spawn at most once per planet id, while expanded
     * and themed are set on every ready call.
     */
    public static void ensureGenerated(ServerLevel level, DeepSpacePlanetEntity planet) {
        PlanetRegionData.Region region = PlanetSurfaceTerrain.prepare(level, planet);
        if (!PlanetSurfaceTerrain.ready(level, region, region.x(), region.z(), 2)) return;
        DeepSpaceSavedData data = DeepSpaceSavedData.get(level);
        if (!data.isSurfaceGenerated(planet.getPlanetId())) {
            // Seeding from the planet seed makes encounter angles and distances repeat for the
            // same planet.
            spawnEncounters(level, planet, region.x(), region.z(), new Random(planet.getPlanetSeed()));
            data.markSurfaceGenerated(planet.getPlanetId());
        }
        data.markSurfaceExpanded(planet.getPlanetId());
        data.markSurfaceThemed(planet.getPlanetId());
    }

    /**
     * The early exits run in order: a concrete moon only reconciles its population; a surface
     * already expanded and themed is left alone; a generated planet whose status is not 0 is only
     * marked themed. Anything else gets its terrain column rewritten.
     */
    private static void ensureLegacyGenerated(ServerLevel level, DeepSpacePlanetEntity planet) {
        DeepSpaceSavedData data = DeepSpaceSavedData.get(level);
        boolean generated = data.isSurfaceGenerated(planet.getPlanetId());
        int cx = DeepSpaceTravel.cellX(planet.getPlanetId());
        int cz = DeepSpaceTravel.cellZ(planet.getPlanetId());
        // Runs before every early return, so each call clears the old marker even when nothing
        // else changes.
        removeLegacyLandingMarker(level, planet, cx, cz);
        if (generated && planet.isMoon() && data.isMoonSurfaceConcrete(planet.getPlanetId())) {
            migrateMoonPopulation(level, planet);
            data.markSurfaceThemed(planet.getPlanetId());
            return;
        }
        // Moons never receive the expanded flag on this path (they get the concrete flag instead),
        // so they depend on the check above to stop early.
        if (generated && data.isSurfaceExpanded(planet.getPlanetId()) && data.isSurfaceThemed(planet.getPlanetId())) return;

        if (generated && !planet.isMoon() && data.getPlanetStatus(planet.getPlanetId()) != 0) {
            data.markSurfaceThemed(planet.getPlanetId());
            return;
        }

        Palette palette = planet.isMoon() ? MOON_PALETTE
                : PALETTES[Math.floorMod(planet.getPalette(), PALETTES.length)];
        // One Random feeds ore rolls, biome patches, landmarks and encounters in that order, so
        // any change in the number of draws upstream shifts every later placement.
        Random random = new Random(planet.getPlanetSeed());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int radius = surfaceRadius(planet);
        // Scanning the square and skipping corners beyond the radius leaves a disc; a radius of
        // 512 visits 1025 by 1025 columns.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                double distance = Math.sqrt(x * x + z * z);
                double edge = distance / radius;
                if (edge > 1.0) continue;
                double roughness = sampleHeight(planet.getPlanetSeed(), x, z);
                double dome = (1.0 - edge) * (planet.isMoon() ? 5.0 : 8.0);
                // Worked example on a planet at the centre with roughness 0: edge 0 gives dome 8,
                // top 84, depth 13 and bottom 71. At the rim edge is 1, so top is 76 plus
                // roughness, depth is 5, and bottom never drops below 62.
                int top = 76 + (int) Math.round(roughness + dome);
                int depth = 5 + (int) Math.round((1.0 - edge) * 8.0);
                int bottom = Math.max(62, top - depth);
                // The top block, then three under layers, then stone with an ore chance of 0.012
                // plus 0.002 per tier, e.g. 1.8% at tier 3.
                for (int y = bottom; y <= top; y++) {
                    BlockState state;
                    if (y == top) state = palette.top.m_49966_();
                    else if (y >= top - 3) state = palette.under.m_49966_();
                    else if (!planet.isMoon() && random.nextDouble() < 0.012 + planet.getTier() * 0.002) state = palette.ore.m_49966_();
                    else state = palette.stone.m_49966_();
                    level.m_7731_(pos.m_122178_(cx + x, y, cz + z), state, 2);
                }
            }
        }
        if (!planet.isMoon()) {
            // Outposts are cleared only when a surface existed before this rebuild.
            if (generated) removeLegacyOutposts(level, cx, cz, radius);
            buildBiomeFeatures(level, planet, cx, cz, radius, palette, random);
        } else {
            migrateMoonPopulation(level, planet);
        }
        // Encounters spawn here only for a first-time surface whose status is still 0.
        if (!generated && data.getPlanetStatus(planet.getPlanetId()) == 0) {
            spawnEncounters(level, planet, cx, cz, random);
        }
        data.markSurfaceGenerated(planet.getPlanetId());
        if (!planet.isMoon()) data.markSurfaceExpanded(planet.getPlanetId());
        else data.markMoonSurfaceConcrete(planet.getPlanetId());
        data.markSurfaceThemed(planet.getPlanetId());
    }

    /**
     * Count is 0 for abandoned planets, 3 plus tier on moons, and 7 plus twice the tier on
     * planets, with 6 more for home Earth; e.g. tier 2 home Earth gives 17. The count sent to
     * saved data includes only entities the level accepted.
     */
    private static void spawnEncounters(ServerLevel level, DeepSpacePlanetEntity planet, int cx, int cz, Random random) {
        int faction = planet.getFaction();
        int count = faction == DeepSpaceEncounterService.FACTION_ABANDONED
                ? 0
                : planet.isMoon() ? 3 + planet.getTier()
                : 7 + planet.getTier() * 2 + (planet.isHomeEarth() ? 6 : 0);
        surfaceRadius(planet);
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            EntityType<? extends LivingEntity> type = encounterType(faction, i);
            LivingEntity entity = type.m_20615_(level);
            // A type that yields no entity is skipped without using any random draws, so the
            // positions of later entities shift.
            if (entity == null) continue;
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Places each entity on a ring 12 to 26 blocks from the cell centre, at the heightmap
            // surface height of that column.
            double distance = 12.0 + random.nextDouble() * 14.0;
            int lx = (int) Math.round(Math.cos(angle) * distance);
            int lz = (int) Math.round(Math.sin(angle) * distance);
            double y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx + lx, cz + lz);
            entity.m_7678_(cx + lx + 0.5, y, cz + lz + 0.5, random.nextFloat() * 360.0F, 0.0F);
            if (entity instanceof DBSagasEntity saga) {
                // AI tier is 1 plus half the tier, capped at 4 (tier 5 gives 3). Ki blast damage
                // is 450000 times 2.1 to the tier: tier 3 gives about 4.17 million, and from tier
                // 9 on it hits the 250 million cap.
                saga.setAiTierById(Math.min(4, 1 + planet.getTier() / 2));
                saga.setKiBlastDamage((float) Math.min(250_000_000.0, 450_000.0 * Math.pow(2.1, planet.getTier())));
            } else if (entity instanceof NamekWarriorEntity namekian) {
                // Variant cycles through 0 to 3 as i grows, offset by the palette value.
                namekian.setVariantNamek(Math.floorMod(planet.getPalette() + i, 4));
                entity.getPersistentData().m_128379_("NoeaPeacefulAlien", true);
            }
            String population = DeepSpaceEncounterService.populationLabel(faction);
            DeepSpaceEncounterService.configureEncounter(entity, planet.getPlanetId(), faction, "minion", planet.getTier(), random, 1.0, population);
            if (entity instanceof Mob mob) mob.m_21530_();
            // The battle power is copied from the persistent int tag as it stands after
            // configureEncounter has run.
            if (entity instanceof IBattlePower bp) bp.setBattlePower(entity.getPersistentData().m_128451_("NoeaDeepSpacePower"));
            if (level.m_7967_(entity)) spawned++;
        }
        // Receives the count of entities the level accepted, which can be below the planned count.
        DeepSpaceSavedData.get(level).initializePlanetEncounter(planet.getPlanetId(), spawned);
    }

    /**
     * Works only while the planet status is 0. It scans a 160 by 160 box from y 48 to 150 for
     * entities tagged with this planet id and counts as valid those whose faction tag matches a
     * faction other than abandoned; the else branch handles the others.
     */
    private static void migrateMoonPopulation(ServerLevel level, DeepSpacePlanetEntity planet) {
        DeepSpaceSavedData data = DeepSpaceSavedData.get(level);
        if (data.getPlanetStatus(planet.getPlanetId()) != 0) return;
        int cx = DeepSpaceTravel.cellX(planet.getPlanetId());
        int cz = DeepSpaceTravel.cellZ(planet.getPlanetId());
        AABB bounds = new AABB(cx - 80, 48, cz - 80, cx + 80, 150, cz + 80);
        int valid = 0;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, bounds,
                e -> e.getPersistentData().m_128454_("NoeaPlanetId") == planet.getPlanetId())) {
            int expectedFaction = entity.getPersistentData().m_128451_("NoeaPlanetFaction");
            if (expectedFaction == planet.getFaction()
                    && planet.getFaction() != DeepSpaceEncounterService.FACTION_ABANDONED) valid++;
            else entity.m_146870_();
        }
        // A Saibaman moon with no valid members gets a fresh group, seeded by XOR with a fixed
        // constant so its draws differ from the first spawn.
        if (planet.getFaction() == DeepSpaceEncounterService.FACTION_SAIBAMAN && valid == 0) {
            spawnEncounters(level, planet, cx, cz, new Random(planet.getPlanetSeed() ^ 0x4d4f4f4e4d494752L));
        }
    }

    /**
     * Peaceful planets use a single type; Frieza cycles three soldiers by index mod 3; Earth
     * cycles six fighters by index mod 6; every other faction value falls through to the six-type
     * Saibaman cycle. E.g. a Frieza index of 7 gives 7 mod 3 = 1, the second soldier.
     */
    static EntityType<? extends LivingEntity> encounterType(int faction, int index) {
        if (faction == DeepSpaceEncounterService.FACTION_PEACEFUL) return DeepSpaceEntities.ALIEN_INHABITANT.get();
        if (faction == DeepSpaceEncounterService.FACTION_FRIEZA) return switch (index % 3) {
            case 1 -> MainEntities.SAGA_FRIEZA_SOLDIER2.get();
            case 2 -> MainEntities.SAGA_FRIEZA_SOLDIER3.get();
            default -> MainEntities.SAGA_FRIEZA_SOLDIER.get();
        };
        if (faction == DeepSpaceEncounterService.FACTION_EARTH) return switch (index % 6) {
            case 0 -> MainEntities.SAGA_GOKU_MID_BASE.get();
            case 1 -> MainEntities.SAGA_PICCOLO_EARLY.get();
            case 2 -> MainEntities.SAGA_KID_GOHAN.get();
            case 3 -> MainEntities.SAGA_KRILLIN.get();
            case 4 -> MainEntities.SAGA_TIEN_EARLY.get();
            default -> MainEntities.SAGA_YAMCHA.get();
        };
        return switch (index % 6) {
            case 1 -> MainEntities.SAGA_SAIBAMAN2.get();
            case 2 -> MainEntities.SAGA_SAIBAMAN3.get();
            case 3 -> MainEntities.SAGA_SAIBAMAN4.get();
            case 4 -> MainEntities.SAGA_SAIBAMAN5.get();
            case 5 -> MainEntities.SAGA_SAIBAMAN6.get();
            default -> MainEntities.SAGA_SAIBAMAN.get();
        };
    }

    /**
     * Adds two value-noise layers (cell size 34 scaled by 5, cell size 13 scaled by 2.2) and a
     * sine plus cosine ripple scaled by 0.85. Each noise sample lies in [-1, 1] and the ripple in
     * [-2, 2], so the rounded result stays within -9 to 9. The masked seed bits shift the ripple
     * phase by up to 31 and 63 blocks.
     */
    private static int sampleHeight(long seed, int x, int z) {
        double broad = smoothNoise(seed ^ 0x243f6a8885a308d3L, x, z, 34) * 5.0;
        double detail = smoothNoise(seed ^ 0x13198a2e03707344L, x, z, 13) * 2.2;
        double frequency = Math.sin((x + (seed & 31)) * 0.055) + Math.cos((z - (seed & 63)) * 0.048);
        return (int) Math.round(broad + detail + frequency * 0.85);
    }

    /**
     * Value noise: the four lattice corners around the point are blended with a smoothstep weight,
     * first along x and then along z. floorDiv and floorMod keep negative coordinates continuous,
     * e.g. x = -1 with scale 13 gives cell -1 and tx = 12/13.
     */
    private static double smoothNoise(long seed, int x, int z, int scale) {
        int x0 = Math.floorDiv(x, scale), z0 = Math.floorDiv(z, scale);
        double tx = Math.floorMod(x, scale) / (double) scale;
        double tz = Math.floorMod(z, scale) / (double) scale;
        tx = tx * tx * (3.0 - 2.0 * tx);
        tz = tz * tz * (3.0 - 2.0 * tz);
        double v00 = noisePoint(seed, x0, z0);
        double v10 = noisePoint(seed, x0 + 1, z0);
        double v01 = noisePoint(seed, x0, z0 + 1);
        double v11 = noisePoint(seed, x0 + 1, z0 + 1);
        double atZ0 = v00 + (v10 - v00) * tx;
        double atZ1 = v01 + (v11 - v01) * tx;
        return atZ0 + (atZ1 - atZ0) * tz;
    }

    /**
     * Hashes the lattice point through mix64; floorMod maps it to 0..20000, so the result falls in
     * [-1, 1] in steps of 0.0001.
     */
    private static double noisePoint(long seed, int x, int z) {
        long value = DeepSpaceTravel.mix64(seed ^ (x * 341873128712L) ^ (z * 132897987541L));
        return (Math.floorMod(value, 20001) / 10000.0) - 1.0;
    }

    /**
     * The home Earth check comes first, so it gets 128 even if it is also a moon.
     */
    public static int surfaceRadius(DeepSpacePlanetEntity planet) {
        if (planet.isHomeEarth()) return 128;
        return planet.isMoon() ? 256 : 512;
    }

    public static double landingY(DeepSpacePlanetEntity planet) {
        return planet.isMoon() ? 92.0 : 96.0;
    }

    /**
     * Checks the block two below the landing height at the cell centre and replaces it only when
     * it is the marker block type.
     */
    private static void removeLegacyLandingMarker(ServerLevel level, DeepSpacePlanetEntity planet, int cx, int cz) {
        BlockPos marker = new BlockPos(cx, (int) landingY(planet) - 2, cz);
        if (level.m_8055_(marker).m_60713_(Blocks.f_50141_)) {
            level.m_7731_(marker, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /** Mirrors the deterministic terrain function for lightweight decoration passes. */
    private static int surfaceY(DeepSpacePlanetEntity planet, int x, int z, int radius) {
        // Matches the column loop's top exactly inside the disc: sampleHeight already returns an
        // int, so rounding roughness plus dome together equals roughness plus the rounded dome.
        // Edge is clamped to 1, so points outside the radius get no dome.
        double edge = Math.min(1.0, Math.sqrt(x * x + z * z) / radius);
        return 76 + sampleHeight(planet.getPlanetSeed(), x, z)
                + (int) Math.round((1.0 - edge) * (planet.isMoon() ? 5.0 : 8.0));
    }

    /**
     * Patches sit 18 to radius minus 10 blocks out, and landmarks 24 to radius minus 12 blocks
     * out, both at random angles. Landmarks stand one block above the recomputed surface.
     */
    private static void buildBiomeFeatures(ServerLevel level, DeepSpacePlanetEntity planet,
            int cx, int cz, int radius, Palette palette, Random random) {
        BiomeTheme theme = biomeTheme(planet);
        int patchCount = 14 + planet.getTier();
        for (int patch = 0; patch < patchCount; patch++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = 18.0 + random.nextDouble() * (radius - 28.0);
            int ox = (int) Math.round(Math.cos(angle) * distance);
            int oz = (int) Math.round(Math.sin(angle) * distance);
            // Patch radius is 3 to 8 blocks.
            int patchRadius = 3 + random.nextInt(6);
            paintBiomePatch(level, planet, cx, cz, radius, ox, oz, patchRadius, theme, random);
        }

        int features = 10 + planet.getTier();
        for (int feature = 0; feature < features; feature++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = 24.0 + random.nextDouble() * (radius - 36.0);
            int ox = (int) Math.round(Math.cos(angle) * distance);
            int oz = (int) Math.round(Math.sin(angle) * distance);
            int y = surfaceY(planet, ox, oz, radius) + 1;
            buildNaturalLandmark(level, cx + ox, y, cz + oz, theme, palette, random);
        }
    }

    private static BiomeTheme biomeTheme(DeepSpacePlanetEntity planet) {
        int palette = Math.floorMod(planet.getPalette(), PALETTES.length);
        // Index 1 or 4 gives the nether theme and index 3 gives the end theme; every other index
        // gives the overworld theme.
        if (palette == 1 || palette == 4) return BiomeTheme.NETHER;
        if (palette == 3) return BiomeTheme.END;
        return BiomeTheme.OVERWORLD;
    }

    private static void paintBiomePatch(ServerLevel level, DeepSpacePlanetEntity planet,
            int cx, int cz, int radius, int ox, int oz, int patchRadius,
            BiomeTheme theme, Random random) {
        Block[] palette = switch (theme) {
            case NETHER -> new Block[] {
                    Blocks.f_50699_, Blocks.f_50690_, Blocks.f_50450_, Blocks.f_50730_
            };
            case END -> new Block[] {
                    Blocks.f_50259_, Blocks.f_50492_, Blocks.f_152497_, Blocks.f_152490_
            };
            default -> new Block[] {
                    Blocks.f_152544_, Blocks.f_50599_, Blocks.f_50546_, Blocks.f_220864_
            };
        };
        // One block is chosen per patch and painted over the top surface block of each covered
        // column.
        Block patchBlock = palette[random.nextInt(palette.length)];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -patchRadius; x <= patchRadius; x++) {
            for (int z = -patchRadius; z <= patchRadius; z++) {
                if (x * x + z * z > patchRadius * patchRadius) continue;
                // About 13% of the cells inside the circle are skipped at random, giving a ragged
                // edge; cells outside the circle use no draw.
                if (random.nextDouble() < 0.13) continue;
                int localX = ox + x, localZ = oz + z;
                // Cells within 5 blocks of the disc rim are left unpainted.
                if (localX * localX + localZ * localZ > (radius - 5) * (radius - 5)) continue;
                int y = surfaceY(planet, localX, localZ, radius);
                level.m_7731_(pos.m_122178_(cx + localX, y, cz + localZ), patchBlock.m_49966_(), 2);
            }
        }
    }

    private static void buildNaturalLandmark(ServerLevel level, int x, int y, int z,
            BiomeTheme theme, Palette palette, Random random) {
        if (theme == BiomeTheme.OVERWORLD) {
            // Trunk is 3 to 5 blocks tall. Leaves fill the top three layers as a diamond: for
            // trunk height 4, layer 2 covers cells with |dx|+|dz| of 2 or less, layer 3 covers 3
            // or less, and layer 4 fills the whole 5 by 5 square. The centre column is excluded
            // below the top layer so the trunk stays intact.
            int trunkHeight = 3 + random.nextInt(3);
            Block log = random.nextBoolean() ? Blocks.f_49999_ : Blocks.f_271170_;
            Block leaves = log == Blocks.f_49999_ ? Blocks.f_152470_ : Blocks.f_271115_;
            for (int dy = 0; dy < trunkHeight; dy++)
                level.m_7731_(new BlockPos(x, y + dy, z), log.m_49966_(), 2);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                for (int dy = trunkHeight - 2; dy <= trunkHeight; dy++) {
                    if (Math.abs(dx) + Math.abs(dz) + Math.abs(dy - trunkHeight) <= 4 && (dx != 0 || dz != 0 || dy >= trunkHeight))
                        level.m_7731_(new BlockPos(x + dx, y + dy, z + dz), leaves.m_49966_(), 2);
                }
            return;
        }

        // Non-tree themes get a 2 to 6 block pillar, which the end theme caps with the palette's
        // ore block.
        int height = 2 + random.nextInt(5);
        Block block = theme == BiomeTheme.NETHER
                ? (random.nextBoolean() ? Blocks.f_50137_ : Blocks.f_50701_)
                : (random.nextBoolean() ? Blocks.f_152490_ : Blocks.f_50441_);
        for (int dy = 0; dy < height; dy++)
            level.m_7731_(new BlockPos(x, y + dy, z), block.m_49966_(), 2);
        if (theme == BiomeTheme.END) level.m_7731_(new BlockPos(x, y + height, z), palette.ore.m_49966_(), 2);
    }

    /**
     * Scans every column of the square from y 74 to 104, about 32.6 million lookups for radius
     * 512. The marker block type is in the cleared set, so a cleared marker cannot start another
     * clear.
     */
    private static void removeLegacyOutposts(ServerLevel level, int cx, int cz, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = 74; y <= 104; y++) {
                    BlockPos pos = new BlockPos(cx + x, y, cz + z);
                    if (!level.m_8055_(pos).m_60713_(Blocks.f_50729_)) continue;
                    // Clear the outpost blocks in the box around each marker block.
                    for (int dx = -3; dx <= 3; dx++)
                        for (int dz = -3; dz <= 3; dz++)
                            for (int dy = -1; dy <= 5; dy++) {
                                BlockPos remove = pos.m_7918_(dx, dy, dz);
                                var block = level.m_8055_(remove).m_60734_();
                                if (block == Blocks.f_50729_ || block == Blocks.f_152555_
                                        || block == Blocks.f_152593_ || block == Blocks.f_50386_)
                                    level.m_7731_(remove, Blocks.f_50016_.m_49966_(), 2);
                            }
                }
            }
        }
    }

    private enum BiomeTheme { OVERWORLD, NETHER, END }
    /**
     * top covers the surface, under fills the three layers below it, stone fills the rest of the
     * column, and ore is the rare roll within that fill.
     */
    private record Palette(Block top, Block under, Block stone, Block ore, String name) {}
}
