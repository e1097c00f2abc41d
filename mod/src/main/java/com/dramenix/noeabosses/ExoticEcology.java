/*
 * Spawns palette-specific mobs near players on the planet-surface dimension, inside the region
 * tied to each player's stored planet id. Every 80 ticks the level tick picks one player per
 * planet id and counts the tagged entities that are loaded. It then asks spawn for at most three
 * mobs while both the saved ledger (limit 64) and the configured cap leave room. Spawned mobs
 * carry their planet id under TAG, and the join and leave handlers keep the Ledger in step with
 * that tag. A separate handler cancels monster spawns in palette 10 regions.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainEntities;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Populates planet surface regions with palette-specific mobs around visiting
 * players. A saved ledger ties each spawned entity to its planet id so the
 * per-planet population stays capped.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class ExoticEcology {
    /**
     * Persistent-data key whose long value is the owning planet id; having this key is what marks
     * a mob as managed here.
     */
    private static final String TAG = "NoeaExoticEcology";

    /**
     * Palettes 8, 11, 15 and 16 count as hostile, so both tick and spawn skip them on peaceful
     * difficulty.
     */
    public static boolean hostile(int p) {
        return p == 11
                || p == 15
                || p == 16
                || p == 8;
    }

    /**
     * Palettes 10 and 17 share one type; every other palette, 14 included, returns null, so no
     * mobs are spawned for it.
     */
    public static EntityType<? extends Mob> species(int palette) {
        return switch (palette) {
            case 8 -> EntityType.f_20526_;
            case 9 -> EntityType.f_20550_;
            case 10, 17 -> EntityType.f_20517_;
            case 11 -> MainEntities.SAGA_METAL_COOLER.get();
            case 12 -> EntityType.f_20504_;
            case 13 -> EntityType.f_20489_;
            case 15 -> EntityType.f_20468_;
            case 16 -> EntityType.f_20566_;
            default -> null;
        };
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) return;
        // spawn repeats the game-rule check because it is public and can be called without this
        // guard.
        if (level.m_46467_() % 80L != 0 || !level.m_46469_().m_46207_(GameRules.f_46134_)) return;

        // putIfAbsent keeps the first player found for each planet id, so a planet gets one spawn
        // pass per run however many players share it.
        LinkedHashMap<Long, ServerPlayer> targets = new LinkedHashMap<>();
        for (ServerPlayer p : level.m_6907_())
            if (p.m_6084_() && !p.m_5833_() && !AtmosphereTravelService.active(p))
                targets.putIfAbsent(p.getPersistentData().m_128454_("NoeaDeepSpacePlanetId"), p);
        if (targets.isEmpty()) return;

        // Counts only tagged entities loaded right now, per planet id; the ledger also holds
        // entries for entities that are not loaded.
        Map<Long, Integer> live = new HashMap<>();
        for (Entity e : level.m_8583_()) if (e.getPersistentData().m_128441_(TAG))
            live.merge(e.getPersistentData().m_128454_(TAG), 1, Integer::sum);

        Ledger ledger = Ledger.get(level);
        for (var entry : targets.entrySet()) {
            PlanetRegionData.Region controlled = PlanetRegionData.get(level).get(entry.getKey());
            if (controlled == null || controlled.moon()) continue;
            // Palette 14 worlds get periodic visual-only lightning near the player
            if (controlled.palette() == 14 && level.m_46467_() % 640L == 0L) {
                ServerPlayer player = entry.getValue();
                // Offset of 24 to 43 blocks in x and exactly 24 in z from the player; the bolt is
                // placed only if this site passes the level check.
                BlockPos site = player.m_20183_().m_7918_(24 + level.f_46441_.m_188503_(20), 0, 24);
                if (level.m_46805_(site)) {
                    LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                    if (bolt != null) {
                        bolt.m_20874_(true);
                        bolt.m_6034_(site.m_123341_(), level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, site.m_123341_(), site.m_123343_()), site.m_123343_());
                        level.m_7967_(bolt);
                    }
                }
            }
            EntityType<? extends Mob> type = species(controlled.palette());
            if (type == null || (hostile(controlled.palette()) && level.m_46791_() == Difficulty.PEACEFUL)) continue;
            // Room is the smaller of the ledger limit and the config cap. Example: ledger 60, cap
            // 10, live 4 gives min(4, 6) = 4, and the spawn call then asks for min(3, 4) = 3.
            int room = Math.min(64 - ledger.count(controlled.id()),
                    V1Config.value(V1Config.EXOTIC_MOB_CAP) - live.getOrDefault(controlled.id(), 0));
            if (room > 0) spawn(level, controlled, entry.getValue(), Math.min(3, room));
        }
    }

    /**
     * Makes up to 18 placement attempts and returns how many mobs were actually added; a result
     * below max is normal.
     */
    public static int spawn(ServerLevel level, PlanetRegionData.Region region, ServerPlayer player, int max) {
        EntityType<? extends Mob> type = species(region.palette());
        if (type == null || max <= 0 || !level.m_46469_().m_46207_(GameRules.f_46134_)
                || (hostile(region.palette()) && level.m_46791_() == Difficulty.PEACEFUL)) return 0;
        int made = 0;
        for (int attempt = 0; attempt < 18 && made < max; ++attempt) {
            // Random angle and a distance of 20 to 64 blocks. For example, angle 0 and distance 30
            // puts x 30 blocks east of the player with z unchanged.
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            int d = 20 + level.f_46441_.m_188503_(45);
            int x = player.m_146903_() + (int) (Math.cos(a) * d), z = player.m_146907_() + (int) (Math.sin(a) * d);
            // Keeps the point strictly inside the square centred on the region. With width 100,
            // |dx| and |dz| must be below 50.
            if (Math.abs(x - region.x()) >= region.width() / 2 || Math.abs(z - region.z()) >= region.width() / 2) continue;
            LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
            // Skips positions where no chunk is returned or the region data does not mark the
            // chunk as built.
            if (chunk == null || !PlanetRegionData.get(level).built(chunk.m_7697_().m_45588_())) continue;
            // One block above the heightmap, read with local chunk coordinates.
            int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
            // Palette 13 uses a fixed height of 74 and, below, needs the checked block at the
            // position itself instead of solid ground.
            if (region.palette() == 13) y = 74;
            // Rejects spots below 55 or more than 70 blocks above or below the player.
            if (y < 55 || Math.abs(y - player.m_20186_()) > 70.0D) continue;
            BlockPos pos = new BlockPos(x, y, z);
            boolean water = region.palette() == 13;
            // Other palettes need a non-empty shape in the block below and an empty fluid state at
            // the spawn position.
            if ((water ? !level.m_8055_(pos).m_60713_(Blocks.f_49990_) : level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_()).m_83281_())
                    || (!water && !level.m_6425_(pos).m_76178_())) continue;
            Mob mob = type.m_20615_(level);
            if (mob == null) continue;
            mob.m_7678_(x + 0.5D, y, z + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
            mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.NATURAL, null, null);
            if (mob instanceof Slime slime) slime.m_7839_(1 + level.f_46441_.m_188503_(3), true);
            // A mob that fails this level check is discarded before it is ever added, and the
            // attempt still counts toward the 18.
            if (!level.m_45786_(mob)) {
                mob.m_146870_();
                continue;
            }
            // Palette 11 mobs get the canonical profile plus config multipliers. MULTIPLY_TOTAL
            // with value-1 makes the config value the final factor: 3.0 adds +2.0 and so triples
            // the stat. The fixed UUIDs identify these modifiers.
            if (region.palette() == 11) {
                CanonicalProfiles.apply(mob);
                AttributeInstance mobHealth = mob.m_21051_(Attributes.f_22276_), mobAttack = mob.m_21051_(Attributes.f_22281_);
                if (mobHealth != null) mobHealth.m_22125_(new AttributeModifier(UUID.fromString("21beadf0-a037-416a-927a-6d9d1ad1f101"), "Noea metallic world health", V1Config.value(V1Config.METAL_ENEMY_HEALTH) - 1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL));
                if (mobAttack != null) mobAttack.m_22125_(new AttributeModifier(UUID.fromString("21beadf0-a037-416a-927a-6d9d1ad1f102"), "Noea metallic world damage", V1Config.value(V1Config.METAL_ENEMY_DAMAGE) - 1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL));
                // Refills health so the raised maximum takes effect at once.
                mob.m_21153_(mob.m_21233_());
            }
            // Tagged before adding, so the join handler also records it; the duplicate add changes
            // nothing.
            mob.getPersistentData().m_128356_(TAG, region.id());
            // The ledger entry and the count are made only when adding succeeds.
            if (level.m_7967_(mob)) { Ledger.get(level).add(mob.m_20148_(), region.id()); ++made; }
        }
        return made;
    }

    /**
     * Re-registers tagged entities whenever they join, including ones reloaded from disk; add is
     * idempotent for the same id and planet.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent event) { if (event.getLevel() instanceof ServerLevel level && event.getEntity().getPersistentData().m_128441_(TAG)) Ledger.get(level).add(event.getEntity().m_20148_(), event.getEntity().getPersistentData().m_128454_(TAG)); }
    @SubscribeEvent public static void left(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        Entity.RemovalReason reason = entity.m_146911_();
        // Drops the ledger entry only when the removal reason exists and passes its check; other
        // removals keep the entry, so it still counts toward the limit of 64.
        if (event.getLevel() instanceof ServerLevel level && entity.getPersistentData().m_128441_(TAG) && reason != null && reason.m_146965_()) Ledger.get(level).remove(entity.m_20148_());
    }

    @SubscribeEvent
    public static void naturalSpawn(MobSpawnEvent.FinalizeSpawn event) {
        ServerLevel level = event.getLevel().m_6018_();
        if (!level.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) return;
        // Only natural and chunk-generation spawns are filtered; other spawn types pass through.
        if (event.getSpawnType() != MobSpawnType.NATURAL && event.getSpawnType() != MobSpawnType.CHUNK_GENERATION) return;
        PlanetRegionData.Region region = PlanetRegionData.get(level).at(event.getEntity().m_20183_());
        if (region != null && region.palette() == 10
                && event.getEntity().m_6095_().m_20674_() == MobCategory.MONSTER) event.setSpawnCancelled(true);
    }

    /**
     * Saved map from mob UUID to planet id, stored per level under a fixed data name.
     */
    public static final class Ledger extends SavedData {
        private final Map<UUID, Long> ids = new HashMap<>();
        static Ledger get(ServerLevel level) { return level.m_8895_().m_164861_(Ledger::load, Ledger::new, "noea_exotic_population"); }
        /**
         * Linear scan over all entries on every call.
         */
        int count(long planet) { int n = 0; for (long value : ids.values()) if (value == planet) ++n; return n; }
        /**
         * put returns the previous planet, so the data is marked dirty only when the mapping is
         * new or changed.
         */
        void add(UUID id, long planet) { if (!Objects.equals(ids.put(id, planet), planet)) m_77762_(); }
        void remove(UUID id) { if (ids.remove(id) != null) m_77762_(); }
        /**
         * Rebuilds the map from the Population list; items without a Mob UUID are skipped.
         */
        static Ledger load(CompoundTag tag) { Ledger ledger = new Ledger(); for (Tag value : tag.m_128437_("Population", 10)) { CompoundTag item = (CompoundTag) value; if (item.m_128403_("Mob")) ledger.ids.put(item.m_128342_("Mob"), item.m_128454_("Planet")); } return ledger; }
        /**
         * Writes each entry as a compound with Mob and Planet into the Population list that load
         * reads back.
         */
        @Override public CompoundTag m_7176_(CompoundTag tag) { ListTag list = new ListTag(); ids.forEach((id, planet) -> { CompoundTag item = new CompoundTag(); item.m_128362_("Mob", id); item.m_128356_("Planet", planet); list.add(item); }); tag.m_128365_("Population", list); return tag; }
    }

    private ExoticEcology() {}
}
