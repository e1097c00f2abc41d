/*
 * Copies a 73 by 73 by 39 treasure room into the surface level a little at a time and then places
 * the exit gate. `advance` is called repeatedly and resumes from `embeddedCursor` in
 * `TreasurePlanetData`. It either migrates an already built vault from the legacy vault level or
 * builds a fresh one from `TreasureVault.plan()`. The outer faces of the box are always forced to
 * one shell block. Loot chests are added only for a fresh build.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.block.TreasureGateBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

public final class EmbeddedTreasureVault {
    /**
     * `TOTAL` is 73 * 73 * 39 = 207,831 cells, one cursor step each.
     */
    public static final int DY = -112, GATE_DROP = 134, SIZE = 73,
            HEIGHT = 39, TOTAL = SIZE * SIZE * HEIGHT;
    private static Map<BlockPos, BlockState> solids;
    public static BlockPos offset() {
        // The room sits at y -112 relative to the source coordinates, 30 blocks along z from the
        // surface gate.
        BlockPos g=TreasurePlanetService.surfaceGate(); return new BlockPos(g.m_123341_(), DY, g.m_123343_()+30);
    }
    public static BlockPos gate() { return TreasurePlanetService.VAULT_GATE.m_121955_(offset()); }
    public static BlockPos source(int n) {
        // The index walks y fastest, then x, then z. For example, n = 40 gives y = 40 % 39 + 60 =
        // 61, x = 40 / 39 % 73 - 36 = -35 and z = -36. Results fall in x and z from -36 to 36 and
        // y from 60 to 98.
        int y=n%HEIGHT+60, x=n/HEIGHT%SIZE-36, z=n/(SIZE*HEIGHT)-36; return new BlockPos(x,y,z);
    }
    public static BlockState fresh(BlockPos p) {
        // All six outer faces of the box return the shell state, whatever the plan says.
        if (Math.abs(p.m_123341_())==36 || Math.abs(p.m_123343_())==36 || p.m_123342_()==60 || p.m_123342_()==98)
            return Blocks.f_50752_.m_49966_();
        // The plan map is built on first use and kept for the rest of the run. Positions missing
        // from the plan get the fallback state.
        if (solids == null) {
            Map<BlockPos, BlockState> map = new HashMap<>();
            for (var v : TreasureVault.plan()) map.put(v.at(), v.state());
            solids = Map.copyOf(map);
        }
        return solids.getOrDefault(p, Blocks.f_50016_.m_49966_());
    }
    public static void advance(ServerLevel surface, TreasurePlanetData d) {
        if (d.embeddedBuilt) return;
        ServerLevel legacy = surface.m_7654_().m_129880_(TreasurePlanetService.VAULT);
        if (legacy != null && !legacy.m_6907_().isEmpty()) return;

        // Finish an in-progress legacy build in its own level first. A finished legacy vault
        // is migrated below, source to destination.
        if (d.vaultCursor > 0 && !d.vaultBuilt && legacy != null) {
            TreasureVault.advance(legacy, d);
            return;
        }
        boolean migrate = d.vaultBuilt && legacy != null;
        // Each call copies at most 2400 cells and stops after about 3 ms. The cursor carries the
        // rest over to later calls.
        BlockPos o=offset(); long deadline=System.nanoTime()+3_000_000; int did=0;
        while (d.embeddedCursor < TOTAL && did++ < 2400 && System.nanoTime() < deadline) {
            BlockPos from=source(d.embeddedCursor), to=from.m_121955_(o);
            // If the destination region is not built yet, the call stops without advancing the
            // cursor, so the same cell is retried next time.
            if (!PlanetRegionData.get(surface).built(ChunkPos.m_45589_(to.m_123341_()>>4, to.m_123343_()>>4))) break;
            LevelChunk destChunk=surface.m_7726_().m_7131_(to.m_123341_()>>4, to.m_123343_()>>4);
            if (destChunk == null) {
                // An unloaded destination chunk is requested and the call ends. The cell waits for
                // a later call.
                surface.m_7726_().m_8431_(to.m_123341_()>>4, to.m_123343_()>>4, ChunkStatus.f_62326_, true); break;
            }
            // When migrating, the source chunk in the legacy level must also be loaded before its
            // block can be read.
            if (migrate && legacy.m_7726_().m_7131_(from.m_123341_()>>4, from.m_123343_()>>4) == null) {
                legacy.m_7726_().m_8431_(from.m_123341_()>>4, from.m_123343_()>>4, ChunkStatus.f_62326_, true); break;
            }
            BlockState state=migrate?legacy.m_8055_(from):fresh(from);
            // The shell is forced here too, so a migrated vault gets the same outer faces as a
            // fresh one.
            if (Math.abs(from.m_123341_())==36 || Math.abs(from.m_123343_())==36 || from.m_123342_()==60 || from.m_123342_()==98)
                state=Blocks.f_50752_.m_49966_();
            // 18: update clients, skip neighbour shape updates
            if (!surface.m_8055_(to).equals(state)) surface.m_7731_(to, state, 18);
            // Block entity data is copied with x, y and z rewritten to the destination position.
            // Without that, the loaded tag would still carry the legacy coordinates.
            if (migrate && state.m_155947_()) {
                BlockEntity oldEntity=legacy.m_7702_(from), newEntity=surface.m_7702_(to);
                if (oldEntity != null && newEntity != null) {
                    CompoundTag tag=oldEntity.m_187480_(); tag.m_128405_("x",to.m_123341_()); tag.m_128405_("y",to.m_123342_()); tag.m_128405_("z",to.m_123343_());
                    newEntity.m_142466_(tag); newEntity.m_6596_();
                }
            }
            d.embeddedCursor++;
        }
        // Progress is flagged on every call, so a partial pass keeps its cursor. Nothing after
        // this runs until every cell is done.
        d.m_77762_(); if (d.embeddedCursor != TOTAL) return;
        if (!migrate) {
            // Places 18 chests, six x columns times three z rows. Each search climbs from y 61
            // until the planned block above fails the solid check or y reaches 96. The chest goes
            // one block above that and gets the `treasure_vault` loot table.
            for (int x:new int[]{-28,-21,-8,8,21,28}) for (int z:new int[]{-23,2,24}) {
                int y=61; while (y < 96 && !fresh(new BlockPos(x,y+1,z)).m_60795_()) y++;
                BlockPos at=new BlockPos(x,y+1,z).m_121955_(o); surface.m_7731_(at, Blocks.f_50087_.m_49966_(), 2);
                RandomizableContainerBlockEntity.m_222766_(surface, surface.f_46441_, at, ResourceLocation.fromNamespaceAndPath("noeabosses","chests/treasure_vault"));
            }
        }
        // The exit gate goes in last, once the whole room is copied.
        surface.m_7731_(gate(), DeepSpaceBlocks.TREASURE_GATE.get().m_49966_().m_61124_(TreasureGateBlock.OPEN,true).m_61124_(TreasureGateBlock.EXIT,true), 3);
        // Setting `embeddedBuilt` makes every later call return at once.
        d.embeddedBuilt=true; d.m_77762_();
    }
    private EmbeddedTreasureVault() {}
}
