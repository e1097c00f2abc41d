package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.PlanetWrapPacket;
import com.dramenix.noeabosses.mixin.client.PlanetWrapLevelAccessor;
import com.dramenix.noeabosses.mixin.client.PlanetWrapViewAccessor;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Client side of a planet wrap: copies the loaded chunks and their light to
 * the shifted position, re-indexes the renderer's built sections to match,
 * and moves the player when the wrap completes.
 */
public final class PlanetWrapClient {

    private record Cached(int x, int z, ClientboundLevelChunkPacketData data,
            DataLayer[] sky, DataLayer[] block) {}

    /** Shifts a renderer chunk by a block offset. */
    public interface Shiftable {
        void noea$shift(int dx, int dz);
    }
    /** Renderer hooks used during a wrap. */
    public interface RendererShift {
        void noea$shiftCamera(int dx, int dz);
        void noea$awaitVisibility();
    }

    /** Sections that kept their built meshes through the last wrap. */
    public static int preservedSections;

    /** Copies the terrain around the player to its wrapped position and shifts the renderer. */
    public static void prepare(PlanetWrapPacket packet) {
        var mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) return;
        if (!level.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) return;
        if ((packet.dx() & 15) != 0 || (packet.dz() & 15) != 0
                || Math.abs(packet.dx()) > 4096
                || Math.abs(packet.dz()) > 4096) return;
        ((RendererShift) mc.f_91060_).noea$awaitVisibility();
        pending = packet;

        ClientChunkCache cache = level.m_7726_();
        int dcx = packet.dx() >> 4, dcz = packet.dz() >> 4;
        // Scan two chunks past the render distance.
        int radius = mc.f_91066_.m_193772_() + 2;
        int px = mc.f_91074_.m_146902_().f_45578_, pz = mc.f_91074_.m_146902_().f_45579_;
        ArrayList<Cached> copies = new ArrayList<>();
        LevelLightEngine lighting = level.m_5518_();
        for (int x = px - radius; x <= px + radius; x++)
            for (int z = pz - radius; z <= pz + radius; z++) {
                LevelChunk src = cache.m_7587_(x, z, ChunkStatus.f_62326_, false);
                if (src == null) continue;
                // Copy the light of every section, plus one below and one above
                // the build range; missing layers stay null and are skipped.
                int sections = level.m_151559_() + 2;
                var sky = new DataLayer[sections];
                var blk = new DataLayer[sections];
                for (int y = 0; y < sections; y++) {
                    var pos = SectionPos.m_123173_(x, level.m_151560_() - 1 + y, z);
                    var layer = lighting.m_75814_(LightLayer.SKY).m_8079_(pos);
                    sky[y] = layer == null ? null : layer.m_62569_();
                    var bl = lighting.m_75814_(LightLayer.BLOCK).m_8079_(pos);
                    blk[y] = bl == null ? null : bl.m_62569_();
                }
                copies.add(new Cached(x + dcx, z + dcz,
                        new ClientboundLevelChunkPacketData(src), sky, blk));
            }

        // Recenter the cache on the shifted position before placing the copies.
        cache.m_104459_(px + dcx, pz + dcz);
        for (var c : copies) {
            FriendlyByteBuf buffer = c.data.m_195656_();
            try {
                cache.m_194116_(c.x, c.z, buffer, c.data.m_195678_(), cb -> {});
            } finally {
                buffer.release();
            }
            for (int y = 0; y < c.sky.length; y++) {
                var pos = SectionPos.m_123173_(c.x, level.m_151560_() - 1 + y, c.z);
                if (c.sky[y] != null) lighting.m_284126_(LightLayer.SKY, pos, c.sky[y]);
                if (c.block[y] != null) lighting.m_284126_(LightLayer.BLOCK, pos, c.block[y]);
            }
            lighting.m_9335_(new ChunkPos(c.x, c.z), true);
        }
        lighting.m_9323_();
        // Report each copied column to the transition terrain.
        for (var c : copies) TransitionTerrain.copiedLight(level, c.x, c.z);

        preservedSections = 0;
        ViewArea area = ((PlanetWrapLevelAccessor) mc.f_91060_).noea$viewArea();
        if (area != null && area.f_110843_ != null
                && area instanceof PlanetWrapViewAccessor grid) {
            var old = area.f_110843_.clone();
            for (var rc : area.f_110843_) {
                if (!(rc instanceof Shiftable chunk)) continue;
                chunk.noea$shift(packet.dx(), packet.dz());
                BlockPos o = rc.m_112839_();
                int row = Math.floorMod(o.m_123341_() >> 4, grid.noea$sizeX());
                int layer = (o.m_123342_() - level.m_141937_()) >> 4;
                int col = Math.floorMod(o.m_123343_() >> 4, grid.noea$sizeZ());
                old[(col * grid.noea$sizeY() + layer) * grid.noea$sizeX() + row] = rc;
                // Count sections that kept a compiled mesh.
                if (rc.m_112835_() != ChunkRenderDispatcher.CompiledChunk.f_112748_)
                    preservedSections++;
            }
            // Copy in place so the view area keeps its own array.
            System.arraycopy(old, 0, area.f_110843_, 0, old.length);
            // Reposition the view area around the shifted player position.
            area.m_110850_(mc.f_91074_.m_20185_() + packet.dx(),
                    mc.f_91074_.m_20189_() + packet.dz());
        }
        ((RendererShift) mc.f_91060_).noea$shiftCamera(packet.dx(), packet.dz());
    }

    /** Completes a prepared wrap: moves the vehicle and restores the player's velocity. */
    public static void finish() {
        if (pending == null) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            Entity vehicle = mc.f_91074_.m_20202_();
            if (vehicle != null) {
                vehicle.m_146884_(vehicle.m_20182_().m_82520_(pending.dx(), 0, pending.dz()));
                vehicle.m_146867_();
            }
            mc.f_91074_.m_146867_();
            mc.f_91074_.m_20256_(pending.velocity());
            mc.f_91074_.f_19789_ = 0;
        }
        pending = null;
        TransitionTerrain.arrived();
    }

    private static PlanetWrapPacket pending;

    private PlanetWrapClient() {}
}
