/*
 * Spawns alien inhabitants around players on inhabited planets by splitting each planet region
 * into 128-block cells. A level-wide Ledger records how many aliens each cell has received and
 * stops further spawning there once the count reaches SETTLEMENT_SIZE. A player tick every 100
 * ticks, skipped during atmosphere travel, calls populate for the player's stored planet id;
 * inhabited decides which planets qualify, and a seed-derived roll picks which cells hold
 * settlements.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.AlienInhabitantEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Spawns alien inhabitants in settlement cells of inhabited planets. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class PlanetPopulationService {
    /** Number of inhabitants spawned per settlement cell. */
    public static final class Ledger extends SavedData {
        /**
         * Keys are planetId:dx:dz cell keys as built in populate; values are the number of aliens
         * spawned in that cell.
         */
        final Map<String, Integer> counts = new HashMap<>();

        /**
         * Counts are clamped to 0..12 on load, so a saved value of 20 reloads as 12.
         */
        static Ledger load(CompoundTag tag) {
            Ledger data = new Ledger();
            CompoundTag cells = tag.m_128469_("Cells");
            for (String key : cells.m_128431_())
                data.counts.put(key, Math.max(0, Math.min(12, cells.m_128451_(key))));
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag cells = new CompoundTag();
            counts.forEach(cells::m_128405_); tag.m_128365_("Cells", cells); return tag;
        }
    }

    private PlanetPopulationService() {}

    /**
     * Needs ALIEN_SETTLEMENTS, a non-moon body, and an id other than home Earth or the id derived
     * from "Planet Namek". Faction 1 then always qualifies; faction 2 only when mix64(seed + 71)
     * mod 4 is 0, since && binds tighter than ||.
     */
    public static boolean inhabited(long planetId, long seed, boolean moon, int faction) {
        return V1Config.value(V1Config.ALIEN_SETTLEMENTS) && !moon
                && planetId != DeepSpaceTravel.HOME_EARTH_ID
                && planetId != V095CustomPlanetPolicy.stableId("Planet Namek")
                && (faction == 1 || faction == 2
                && Math.floorMod(V095CustomPlanetPolicy.mix64(seed + 71L), 4) == 0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (!(event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player))
            return;
        if (player.f_19797_ % 100 != 0 || !player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                || AtmosphereTravelService.active(player)) return;
        populate(player);
    }

    public static int populate(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        CompoundTag data = player.getPersistentData();
        long planetId = data.m_128454_("NoeaDeepSpacePlanetId");
        PlanetRegionData.Region region = PlanetRegionData.get(level).get(planetId);
        if (region == null) return 0;
        int faction = DeepSpaceEncounterService.factionForBody(region.seed(),
                data.m_128451_("NoeaDeepSpacePlanetBodyKind"), planetId, region.palette());
        if (!inhabited(planetId, region.seed(), region.moon(), faction)) return 0;
        Ledger ledger = level.m_8895_().m_164861_(Ledger::load, Ledger::new, "noea_alien_settlements_v1");
        // Cell index: the wrapped offset from the region centre is shifted by half the width and
        // divided by 128; with width 1024 and an offset of 10, (10 + 512) / 128 floors to cell 4.
        int dx = (int) Math.floor((PlanetTerrainShape.wrap(player.m_20185_() - region.x(), region.width()) + region.width() / 2) / 128.0D);
        int dz = (int) Math.floor((PlanetTerrainShape.wrap(player.m_20189_() - region.z(), region.width()) + region.width() / 2) / 128.0D);
        int cells = region.width() / 128;
        String key = planetId + ":" + dx + ":" + dz;
        int existing = ledger.counts.getOrDefault(key, 0);
        if (existing >= V1Config.value(V1Config.SETTLEMENT_SIZE)) return 0;
        // cellSeed depends only on the planet seed and cell, so settlement cells are stable across
        // runs; the centre cell always qualifies, and other cells only when cellSeed mod 3 is 0.
        long cellSeed = V095CustomPlanetPolicy.mix64(region.seed() ^ dx * 341873128712L ^ dz * 132897987541L);
        boolean center = dx == cells / 2 && dz == cells / 2;
        if (!center && Math.floorMod(cellSeed, 3) != 0) return 0;
        // Nothing spawns when the AlienInhabitantEntity count found with 80, 240, 80 extents
        // around the player already reaches LOCAL_ALIEN_CAP.
        if (level.m_45976_(AlienInhabitantEntity.class, player.m_20191_().m_82377_(80.0D, 240.0D, 80.0D))
                .size() >= V1Config.value(V1Config.LOCAL_ALIEN_CAP)) return 0;
        // Seeding with cellSeed plus existing * 199 makes positions repeatable for a given cell
        // and fill level, while a later pass with a higher count draws different spots.
        Random random = new Random(cellSeed + existing * 199);
        int spawned = 0;
        // At most 24 attempts per call, and every skipped spot uses one, so a cell with few valid
        // spots may stay below SETTLEMENT_SIZE.
        for (int attempt = 0; attempt < 24 && existing
                + spawned < V1Config.value(V1Config.SETTLEMENT_SIZE); attempt++) {
            // nextInt(96) yields 0..95, so spawn points fall 16..111 blocks into the cell, leaving
            // 16 blocks clear on each side.
            int x = region.x() - region.width() / 2 + dx * 128 + 16 + random.nextInt(96);
            int z = region.z() - region.width() / 2 + dz * 128 + 16 + random.nextInt(96);
            LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
            // Only chunks present in PlanetRegionData's built set are used, so aliens appear only
            // on terrain recorded as built.
            if (chunk == null || !PlanetRegionData.get(level).built(chunk.m_7697_().m_45588_())) continue;
            int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
            BlockPos feet = new BlockPos(x, y, z);
            // Spots below y 50 are rejected, as are those failing either check on the block under
            // the feet.
            if (y < 50 || !level.m_8055_(feet.m_7495_()).m_60804_(level, feet.m_7495_())
                    || !level.m_6425_(feet.m_7495_()).m_76178_()) continue;
            AlienInhabitantEntity alien = DeepSpaceEntities.ALIEN_INHABITANT.get().m_20615_(level);
            if (alien == null) continue;
            alien.m_7678_(x + 0.5D, y, z + 0.5D, random.nextFloat() * 360.0F, 0.0F);
            // A placed alien that fails the checks is handed to m_146870_ and skipped without
            // being added.
            if (!level.m_45786_(alien) || !level.m_6425_(feet).m_76178_()) { alien.m_146870_(); continue; }
            DeepSpaceEncounterService.configureEncounter(alien, planetId, faction, "inhabitant",
                    Math.max(1, data.m_128451_("NoeaDeepSpacePlanetTier")), random, 0.22D, "Inhabitant");
            alien.getPersistentData().m_128359_("NoeaAlienSettlement", key);
            alien.m_21446_(feet, 40); alien.m_21530_();
            // The ledger changes only when the add succeeds; the pre-increment keeps the stored
            // value at existing plus spawned, so existing 2 with three successes stores 5.
            if (level.m_7967_(alien)) { ledger.counts.put(key, existing + ++spawned); ledger.m_77762_(); }
        }
        return spawned;
    }
}
