/*
 * Spawns and tags animal herds on the planet-surface dimension, and keeps per-planet bookkeeping
 * in PlanetWildlifeData. At the end of a level tick that passes the config and interval checks,
 * tick groups players by planet and works out how much room is left under the loaded and tracked
 * caps. It then asks spawnNear to find a spot around one random player on that planet. spawnNear
 * passes a chosen species and position to spawnGroup, which places the herd. Spawned and bred
 * animals carry persistent-data tags, which the join, leave, tracking and birth handlers read to
 * re-register them, free their slots, send their look to clients and pass it on to offspring.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Turtle;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class PlanetWildlife {
    /**
     * NAMES, COLORS and the wool array in decorate share one colour index, so an animal's name
     * prefix, tint and sheep wool match; joined relies on NAMES and COLORS keeping this order to
     * restore a missing colour.
     */
    public static final String[] NAMES = {"Azure", "Ember", "Jade", "Violet", "Amber", "Rose"};
    public static final int[] COLORS = {0x71CAFF, 0xFF9871, 0x8CE3AB, 0xC6A1FF, 0xFFE38C, 0xFFA6CF};
    /**
     * Holds one entity type per WildlifeEcology.Species, in the enum's declaration order, resolved
     * once when the class loads.
     */
    public static final List<EntityType<? extends Mob>> TYPES = Arrays.stream(WildlifeEcology.Species.values())
            .map(PlanetWildlife::type).toList();

    @SuppressWarnings("unchecked")
    public static EntityType<? extends Mob> type(WildlifeEcology.Species species) {
        // Looks the type up in the entity registry under the vanilla namespace, with the
        // lower-cased enum constant name as the path, so each species name must match a vanilla
        // entity id; the unchecked cast assumes that type produces a Mob.
        return (EntityType<? extends Mob>) ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation("minecraft", species.name().toLowerCase(Locale.ROOT)));
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs only at the end of a server tick on the planet surface, on ticks that are a
        // multiple of the configured interval, with planet wildlife enabled and the checked game
        // rule on; an interval of 400 lets one pass through in every 400 ticks.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) ||
                !level.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE) ||
                level.m_46467_() % V1Config.value(V1Config.WILDLIFE_INTERVAL) != 0
                || !V1Config.value(V1Config.PLANET_WILDLIFE) ||
                !level.m_46469_().m_46207_(GameRules.f_46134_)) return;
        // Group the living, non-spectating visitors by the planet they are on
        LinkedHashMap<Long, List<ServerPlayer>> players = new LinkedHashMap<>();
        // Spectators and players that are not alive are left out, so they never anchor a spawn.
        for (ServerPlayer player : level.m_6907_()) if (!player.m_5833_() && player.m_6084_())
            players.computeIfAbsent(player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId"),
                    ignored -> new ArrayList<>()).add(player);
        // With no eligible player nothing can be anchored, so the entity scan below is skipped.
        if (players.isEmpty()) return;
        HashMap<Long, Integer> counts = new HashMap<>();
        // Counts only natural wildlife loaded in this level, keyed by the planet tag; natural
        // excludes bred animals, so breeding never uses up spawn room.
        for (Entity entity : level.m_8583_()) if (natural(entity))
            counts.merge(entity.getPersistentData().m_128454_("NoeaWildlifePlanet"), 1, Integer::sum);
        PlanetWildlifeData data = PlanetWildlifeData.get(level);
        for (Map.Entry<Long, List<ServerPlayer>> group : players.entrySet()) {
            PlanetRegionData.Region region = PlanetRegionData.get(level).get(group.getKey());
            if (region == null) continue;
            // Room left is the smaller of two values: the loaded cap minus loaded natural animals,
            // and the total cap minus the animals tracked in saved data. With cap 12 and 9 loaded
            // the first is 3; with total cap 40 and 39 tracked the second is 1, so global is 1.
            int global = Math.min(V1Config.value(V1Config.WILDLIFE_CAP) -
                            counts.getOrDefault(region.id(), 0),
                    V1Config.value(V1Config.WILDLIFE_TOTAL_CAP) - data.count(region.id()));
            // A planet with no room, or one that lost an animal less than the recovery delay ago,
            // gets no spawn this pass.
            if (global < 1 || data.recovering(region.id(), level.m_46467_(),
                    V1Config.value(V1Config.WILDLIFE_RECOVERY)))
                continue;
            List<ServerPlayer> candidates = group.getValue();
            // One random player per planet anchors the attempt, so each planet gets at most one
            // spawnNear call per pass however many players are on it.
            ServerPlayer anchor = candidates.get(level.f_46441_.m_188503_(candidates.size()));
            spawnNear(level, region, anchor, global);
        }
    }

    public static int spawnNear(ServerLevel level, PlanetRegionData.Region region,
                                ServerPlayer anchor, int remainingCap) {
        // Moons, exotic palettes and planets whose seed and theme fail the configured life chance
        // get no wildlife; returning 0 reports that nothing spawned.
        if (region.moon() || ExoticWorlds.planet(region.palette()) ||
                !WildlifeAnatomy.life(region.seed(), PlanetTerrainShape.theme(
                        region.id(), false, region.palette()), V1Config.value(
                        V1Config.WILDLIFE_LIFE_CHANCE))) return 0;
        RandomSource random = level.f_46441_;
        int minimum = V1Config.value(V1Config.WILDLIFE_MIN_DISTANCE);
        // The maximum is raised to at least the minimum plus 8, so the ring below always has a
        // positive width.
        int maximum = Math.max(minimum + 8, V1Config.value(V1Config.WILDLIFE_MAX_DISTANCE));
        // Pick a random point on a ring around the anchor player
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            // The radius starts 8 blocks beyond the minimum distance. With minimum 24 and maximum
            // 64 it falls in [32, 72); if the maximum is only minimum plus 8, the span is clamped
            // to 1, giving [32, 33).
            double radius = minimum + 8 + random.m_188500_() * Math.max(1, maximum - minimum - 8);
            int x = anchor.m_146903_() + (int) (Math.cos(angle) * radius);
            int z = anchor.m_146907_() + (int) (Math.sin(angle) * radius);
            if (!loaded(level, region, x, z)) continue;
            BlockPos surface = surface(level, x, z);
            // Surfaces more than 64 blocks above or below the anchor are rejected, which keeps
            // spawns near the player's height.
            if (Math.abs(anchor.m_20186_() - surface.m_123342_()) > 64) continue;
            PlanetTerrainShape.Sample sample = PlanetTerrainShape.sample(
                    region.id(), region.seed(), x - region.x(), z - region.z(), false, region.palette());
            WildlifeEcology.Habitat habitat = habitat(level, surface, sample);
            // && binds tighter than ||, so this skips a missing habitat, water when aquatic spawns
            // are off, and lava when lava spawns are off.
            if (habitat == null || habitat == WildlifeEcology.Habitat.WATER &&
                    !V1Config.value(V1Config.WILDLIFE_AQUATIC) ||
                    habitat == WildlifeEcology.Habitat.LAVA && !V1Config.value(V1Config.WILDLIFE_LAVA))
                continue;
            List<WildlifeEcology.Species> species = WildlifeEcology.roster(region.seed(),
                    sample.theme(), habitat);
            // choose gets a roll in 0..99 and may return null, in which case this attempt is
            // dropped.
            WildlifeEcology.Species choice = WildlifeEcology.choose(species, random.m_188503_(100));
            if (choice == null) continue;
            // Gathers each animal, water animal or tagged wildlife mob within 40 blocks
            // horizontally and 24 vertically of the surface point, for the local cap.
            List<Mob> nearby = level.m_6443_(Mob.class, new AABB(surface).m_82377_(40, 24, 40),
                    mob -> mob instanceof Animal || mob instanceof WaterAnimal ||
                            mob.getPersistentData().m_128471_("NoeaWildlife"));
            int local = Math.min(remainingCap, V1Config.value(V1Config.WILDLIFE_LOCAL_CAP) - nearby.size());
            // The group is capped by both the caller's remaining room and the local cap. Any
            // nearby mob within 12 blocks (squared distance 144) also rejects the spot, so new
            // herds do not land on top of existing ones.
            if (local < 1 || nearby.stream().anyMatch(mob -> mob.m_20275_(
                    surface.m_123341_(), surface.m_123342_(), surface.m_123343_()) < 144.0)) continue;
            // Group size is a random value from species.min to species.max inclusive, clamped by
            // the configured group size and the local room; with min 2, max 4, group size 3 and
            // local room 5, it comes out as 2 or 3.
            int desired = Math.min(local, Math.min(V1Config.value(V1Config.WILDLIFE_GROUP_SIZE),
                    choice.min + random.m_188503_(choice.max - choice.min + 1)));
            int spawned = spawnGroup(level, region, choice, surface, desired, minimum);
            // The first attempt that places at least one animal ends the search; if all 16
            // attempts fail, the method returns 0.
            if (spawned > 0) return spawned;
        }
        return 0;
    }

    /**
     * Places up to desired animals of one species around center, trying a new random column each
     * time with five attempts per wanted animal, and returns how many were added to the level.
     * Each placed animal is tagged, joined to one herd UUID and registered in PlanetWildlifeData.
     */
    public static int spawnGroup(ServerLevel level, PlanetRegionData.Region region,
                                 WildlifeEcology.Species species, BlockPos center, int desired,
                                 int minimumDistance) {
        int spawned = 0;
        UUID herd = null;
        RandomSource random = level.f_46441_;
        for (int attempt = 0; attempt < desired * 5 && spawned < desired; attempt++) {
            // Offsets run from -6 to 6 on each axis, covering a 13 by 13 square centred on center.
            int x = center.m_123341_() + random.m_188503_(13) - 6;
            int z = center.m_123343_() + random.m_188503_(13) - 6;
            if (!loaded(level, region, x, z)) continue;
            BlockPos position = surface(level, x, z);
            PlanetTerrainShape.Sample sample = PlanetTerrainShape.sample(
                    region.id(), region.seed(), x - region.x(), z - region.z(),
                    region.moon(), region.palette());
            WildlifeEcology.Habitat habitat = habitat(level, position, sample);
            // Each column must be a habitat whose roster still contains the chosen species, so a
            // herd never spills into terrain where that species is not listed.
            if (habitat == null || !WildlifeEcology.roster(region.seed(), sample.theme(), habitat).contains(species))
                continue;
            if (habitat == WildlifeEcology.Habitat.WATER) {
                // Place aquatic animals somewhere in the water column above the floor
                int floor = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z);
                int depth = position.m_123342_() - floor;
                if (depth < 3) continue;
                // The height lies between floor plus 1 and two blocks below the surface; with
                // surface 80 and floor 70, depth is 10 and y falls in 71..78. Columns shallower
                // than 3 are skipped, which also keeps the bound passed to the random call
                // positive.
                position = new BlockPos(x, floor + 1 + random.m_188503_(depth - 2), z);
            }
            BlockPos target = position;
            // Any non-spectator player closer than minimumDistance (compared as squared distances)
            // rejects the spot, so animals never appear right beside a player.
            boolean crowded = level.m_6907_().stream().anyMatch(player -> !player.m_5833_() &&
                    player.m_20275_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5)
                            < minimumDistance * minimumDistance);
            if (crowded) continue;
            // Creation may return null; that attempt is then dropped.
            Mob animal = type(species).m_20615_(level);
            if (animal == null) continue;
            animal.m_7678_(x + 0.5, position.m_123342_(), z + 0.5, random.m_188501_() * 360.0F, 0.0F);
            // The level must accept the mob at this position, and an aquatic animal also needs
            // water in the block above its position.
            if (!level.m_45786_(animal) || habitat == WildlifeEcology.Habitat.WATER &&
                    !level.m_6425_(position.m_7494_()).m_205070_(FluidTags.f_13131_)) continue;
            // Striders skip the spawn finalization call; every other species gets it with the
            // NATURAL spawn type.
            if (species != WildlifeEcology.Species.STRIDER) animal.m_6518_(level,
                    level.m_6436_(position), MobSpawnType.NATURAL, null, null);
            // Only animals placed after the first one can get this flag, each with an 18% chance,
            // so the first member never does.
            if (animal instanceof AgeableMob ageable && spawned > 0 && random.m_188501_() < 0.18F)
                ageable.m_6863_(true);
            if (animal instanceof Turtle turtle) turtle.m_30219_(position);
            // Tags the animal as natural wildlife of this planet, so it counts toward the caps in
            // tick.
            decorate(animal, region.id(), region.seed(), species, true);
            // The first animal of the group leads the herd
            animal.getPersistentData().m_128362_("NoeaWildlifeHerd",
                    herd == null ? animal.m_20148_() : herd);
            animal.m_21530_();
            // If the level refuses the entity, no herd id or saved-data entry is recorded for it.
            if (!level.m_7967_(animal)) continue;
            // The herd id is fixed only after the first successful add, so later members point at
            // an animal that is actually in the level.
            if (herd == null) herd = animal.m_20148_();
            // joined also registers natural animals, and add treats a repeat with the same planet
            // as a no-op, so the count rises only once.
            PlanetWildlifeData.get(level).add(animal.m_20148_(), region.id());
            spawned++;
        }
        return spawned;
    }

    // Inside the region away from its edge, with the surrounding chunks loaded and generated
    private static boolean loaded(ServerLevel level, PlanetRegionData.Region region, int x, int z) {
        // The point must lie more than 8 blocks inside the region's half-width on both axes; with
        // width 256, the offset from the centre must be below 120.
        if (Math.abs(x - region.x()) >= region.width() / 2 - 8 ||
                Math.abs(z - region.z()) >= region.width() / 2 - 8) return false;
        // The four diagonal corners 4 blocks away must each lie in a loaded chunk that the region
        // data marks as built; + binds before >>, so (x + dx) >> 4 gives the chunk coordinate,
        // negative values included.
        for (int dx : new int[]{-4, 4}) for (int dz : new int[]{-4, 4}) {
            if (level.m_7726_().m_7131_(x + dx >> 4, z + dz >> 4) == null ||
                    !PlanetRegionData.get(level).built(ChunkPos.m_45589_(x + dx >> 4, z + dz >> 4)))
                return false;
        }
        return true;
    }

    private static BlockPos surface(ServerLevel level, int x, int z) {
        // Uses the heightmap that ignores leaves, so the position is the first block above the
        // solid top of the column.
        return new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    private static WildlifeEcology.Habitat habitat(ServerLevel level, BlockPos position,
                                                   PlanetTerrainShape.Sample sample) {
        // Fluid in the block below is checked first, lava before water, so liquid columns never
        // reach the ground-block test.
        if (level.m_6425_(position.m_7495_()).m_205070_(FluidTags.f_13132_)) return WildlifeEcology.Habitat.LAVA;
        if (level.m_6425_(position.m_7495_()).m_205070_(FluidTags.f_13131_)) return WildlifeEcology.Habitat.WATER;
        BlockState ground = level.m_8055_(position.m_7495_());
        // Dry land needs open sky at the position and ground from one of the listed tags or
        // blocks; anything else is no habitat.
        if (!level.m_45527_(position) || !(ground.m_204336_(BlockTags.f_144274_) ||
                ground.m_204336_(BlockTags.f_13029_) || ground.m_204336_(BlockTags.f_198156_) ||
                ground.m_60713_(Blocks.f_50069_) || ground.m_60713_(Blocks.f_49994_) ||
                ground.m_60713_(Blocks.f_50127_) || ground.m_60713_(Blocks.f_50354_) ||
                ground.m_60713_(Blocks.f_50126_))) return null;
        // Near sea level on ocean worlds, land next to water counts as shore
        if (PlanetTerrainShape.ocean(sample.theme()) && position.m_123342_() >= 78 &&
                position.m_123342_() <= 82) {
            // Looks 1 to 4 blocks out in each horizontal direction for water below that point and
            // returns SHORE on the first hit; the y band 78..82 limits this to heights near sea
            // level.
            for (Direction direction : Direction.Plane.HORIZONTAL)
                for (int distance = 1; distance <= 4; distance++)
                    if (level.m_6425_(position.m_5484_(direction, distance).m_7495_()).m_205070_(FluidTags.f_13131_))
                        return WildlifeEcology.Habitat.SHORE;
        }
        // All other land is classified by the sampled biome and the height.
        return WildlifeEcology.land(sample.biome(), position.m_123342_());
    }

    /**
     * Writes every wildlife tag on a mob, names it after the colour and species, and dyes sheep;
     * passing natural as false marks the mob as bred, so tick does not count it. Colour and
     * anatomy depend only on the planet seed and the entity type id, so all animals of one type on
     * one planet look the same.
     */
    public static void decorate(Mob animal, long planet, long seed, WildlifeEcology.Species species,
                          boolean natural) {
        int index = WildlifeEcology.colorIndex(seed,
                ForgeRegistries.ENTITY_TYPES.getKey(animal.m_6095_()).toString());
        animal.getPersistentData().m_128379_("NoeaWildlife", true);
        animal.getPersistentData().m_128379_("NoeaWildlifeBred", !natural);
        animal.getPersistentData().m_128356_("NoeaWildlifePlanet", planet);
        animal.getPersistentData().m_128405_("NoeaWildlifeColor", COLORS[index]);
        animal.getPersistentData().m_128405_("NoeaWildlifeAnatomy", WildlifeAnatomy.choose(seed,
                ForgeRegistries.ENTITY_TYPES.getKey(animal.m_6095_()).toString()));
        animal.m_6593_(Component.m_237113_(NAMES[index] + " " + species.name));
        if (animal instanceof Sheep sheep) sheep.m_29855_(new DyeColor[]{
                DyeColor.LIGHT_BLUE, DyeColor.ORANGE, DyeColor.LIME,
                DyeColor.PURPLE, DyeColor.YELLOW, DyeColor.PINK}[index]);
    }

    /**
     * Natural wildlife is tagged as wildlife and not bred; only these animals count toward the
     * caps and are tracked in saved data.
     */
    private static boolean natural(Entity entity) {
        return entity.getPersistentData().m_128471_("NoeaWildlife") &&
                !entity.getPersistentData().m_128471_("NoeaWildlifeBred");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        // Lowest priority lets other handlers act on the join first; only natural wildlife on a
        // server level is handled.
        if (!(event.getLevel() instanceof ServerLevel level) || !natural(event.getEntity())) return;
        // Only Animal instances get the herd goal, and they get it on every join.
        if (event.getEntity() instanceof Animal animal) animal.f_21345_.m_25352_(6, new WildlifeHerdGoal(animal));
        // Re-registering on each join rebuilds the tracked set; add is a no-op when the UUID is
        // already tracked for the same planet.
        PlanetWildlifeData.get(level).add(event.getEntity().m_20148_(),
                event.getEntity().getPersistentData().m_128454_("NoeaWildlifePlanet"));
        // Recover the colour of older animals from their name prefix
        if (!event.getEntity().getPersistentData().m_128441_("NoeaWildlifeColor")) {
            String name = event.getEntity().m_7755_().getString();
            // Matches names of the form "<NAME> Xeno ..." and assigns the colour at the same
            // index; names without a known prefix stay without a colour, so tracking never sends
            // an appearance for them.
            for (int i = 0; i < NAMES.length; i++) if (name.startsWith(NAMES[i] + " Xeno "))
                event.getEntity().getPersistentData().m_128405_("NoeaWildlifeColor", COLORS[i]);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && natural(event.getEntity())) {
            Entity.RemovalReason reason = event.getEntity().m_146911_();
            // Only removal reasons whose check passes free the slot and start the planet's
            // recovery timer; a null reason or any other reason keeps the animal tracked.
            if (reason != null && reason.m_146965_())
                PlanetWildlifeData.get(level).remove(event.getEntity().m_20148_(), level.m_46467_());
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Only entities with a colour tag get an appearance packet when a player starts tracking
        // them.
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget().getPersistentData().m_128441_(
                "NoeaWildlifeColor")) {
            Entity entity = event.getTarget();
            CompoundTag data = entity.getPersistentData();
            // Animals without anatomy get it from their planet's seed, looked up in the
            // planet-surface level's region data and stored, so the lookup happens once; if that
            // level or region is missing, the tag stays absent and reads as 0 below.
            if (!data.m_128441_("NoeaWildlifeAnatomy")) {
                ServerLevel surface = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
                PlanetRegionData.Region region = surface == null ? null : PlanetRegionData.get(surface)
                        .get(data.m_128454_("NoeaWildlifePlanet"));
                if (region != null) data.m_128405_("NoeaWildlifeAnatomy", WildlifeAnatomy.choose(
                        region.seed(), ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString()));
            }
            // When morphs are disabled, the anatomy sent is 0 whatever is stored.
            DeepSpaceNetwork.wildlife(player, new WildlifeAppearancePacket(entity.m_20148_(),
                    data.m_128451_("NoeaWildlifeColor"), V1Config.value(V1Config.WILDLIFE_MORPHS)
                    ? data.m_128451_("NoeaWildlifeAnatomy") : 0));
        }
    }

    @SubscribeEvent
    public static void born(BabyEntitySpawnEvent event) {
        // Skipped when there is no child, when parent A's level flag is set, or when parent A is
        // not tagged as wildlife; only parent A's tags are copied.
        if (event.getChild() == null || event.getParentA().m_9236_().f_46443_ ||
                !event.getParentA().getPersistentData().m_128471_("NoeaWildlife")) return;
        CompoundTag data = event.getParentA().getPersistentData();
        event.getChild().getPersistentData().m_128379_("NoeaWildlife", true);
        // Bred is set to true, so offspring never count toward natural caps or saved-data
        // tracking.
        event.getChild().getPersistentData().m_128379_("NoeaWildlifeBred", true);
        event.getChild().getPersistentData().m_128356_("NoeaWildlifePlanet", data.m_128454_("NoeaWildlifePlanet"));
        event.getChild().getPersistentData().m_128405_("NoeaWildlifeColor", data.m_128451_("NoeaWildlifeColor"));
        event.getChild().getPersistentData().m_128405_("NoeaWildlifeAnatomy",
                data.m_128451_("NoeaWildlifeAnatomy"));
        // The child takes parent A's name component, which keeps the colour prefix.
        event.getChild().m_6593_(event.getParentA().m_7770_());
    }

    private PlanetWildlife() {}
}
