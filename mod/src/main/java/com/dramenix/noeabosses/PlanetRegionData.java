/*
 * Keeps, per level, each registered planet region keyed by id, plus two sets of chunk positions:
 * built for chunks recorded under terrain version 2 and previous for chunks from older saves.
 * Loading sorts the saved Built list by TerrainVersion, saving always writes version 2, and
 * builtChunk moves a chunk from previous to built.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved planet regions and the chunks built for them. */
public final class PlanetRegionData extends SavedData {
    /**
     * Centre comes from the id through DeepSpaceTravel.cellX and cellZ, and width from the moon
     * flag, so only id, seed, palette, moon and legacy are stored.
     */
    public record Region(long id, long seed, int palette, boolean moon, boolean legacy) {
        public int x() { return DeepSpaceTravel.cellX(id); }
        public int z() { return DeepSpaceTravel.cellZ(id); }

        public int width() {
            return PlanetTerrainShape.width(moon);
        }
    }

    private final Map<Long, Region> regions = new HashMap<>();
    private final Set<Long> built = new HashSet<>();
    private final Set<Long> previous = new HashSet<>();

    public boolean previousBuilt(long chunk) { return previous.contains(chunk); }

    public static PlanetRegionData get(ServerLevel level) {
        return level.m_8895_().m_164861_(PlanetRegionData::load,
                PlanetRegionData::new, "noea_planet_regions_v1");
    }

    public Region get(long id) { return regions.get(id); }

    /**
     * Returns the first region whose centre is within 1023 blocks on both axes, a square test that
     * ignores width; with overlapping regions the HashMap order decides. Coordinates are widened
     * to long before subtracting.
     */
    public Region at(BlockPos pos) {
        return regions.values().stream()
                .filter(r -> Math.abs((long) pos.m_123341_() - r.x()) < 1024
                        && Math.abs((long) pos.m_123343_() - r.z()) < 1024)
                .findFirst().orElse(null);
    }

    /**
     * Registers once per id; later calls return the stored record unchanged even if the body's
     * seed or palette differ. legacy records whether the surface was already reported generated at
     * first registration.
     */
    public Region register(ServerLevel level, DeepSpacePlanetEntity body) {
        Region r = regions.get(body.getPlanetId());
        if (r != null) return r;
        r = new Region(body.getPlanetId(), body.getPlanetSeed(), body.getPalette(), body.isMoon(),
                DeepSpaceSavedData.get(level).isSurfaceGenerated(body.getPlanetId()));
        regions.put(r.id(), r);
        m_77762_();
        return r;
    }

    public void forgetBuiltChunk(long chunk) {
        // The non-short-circuit | makes both removals run before deciding whether anything
        // changed.
        if (built.remove(chunk) | previous.remove(chunk)) m_77762_();
    }
    public boolean built(long chunk) { return built.contains(chunk); }
    public void builtChunk(long chunk) {
        built.add(chunk); previous.remove(chunk); m_77762_();
    }

    public static PlanetRegionData load(CompoundTag tag) {
        PlanetRegionData data = new PlanetRegionData();
        for (Tag item : tag.m_128437_("Regions", Tag.TAG_COMPOUND)) {
            CompoundTag saved = (CompoundTag) item;
            Region r = new Region(saved.m_128454_("id"), saved.m_128454_("seed"),
                    saved.m_128451_("palette"), saved.m_128471_("moon"),
                    saved.m_128471_("legacy"));
            data.regions.put(r.id(), r);
        }
        // Chunks in Built count as built only when the save's TerrainVersion is at least 2; older
        // saves move them into previous.
        for (long chunk : tag.m_128467_("Built")) {
            if (tag.m_128451_("TerrainVersion") >= 2) data.built.add(chunk);
            else data.previous.add(chunk);
        }
        for (long chunk : tag.m_128467_("Previous")) data.previous.add(chunk);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag regionList = new ListTag();
        for (Region r : regions.values()) {
            CompoundTag saved = new CompoundTag();
            saved.m_128356_("id", r.id()); saved.m_128356_("seed", r.seed());
            saved.m_128405_("palette", r.palette()); saved.m_128379_("moon", r.moon());
            saved.m_128379_("legacy", r.legacy()); regionList.add(saved);
        }
        tag.m_128365_("Regions", regionList);
        // Version 2 is written on every save, so the next load treats the Built list as current.
        tag.m_128405_("TerrainVersion", 2);
        tag.m_128388_("Previous", previous.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("Built", built.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }
}
