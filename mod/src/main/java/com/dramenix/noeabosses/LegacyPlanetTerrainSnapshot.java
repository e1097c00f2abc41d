/*
 * Rebuilds, in a new chunk, the blocks a planet region lays down at one chunk position, then
 * compares them with a live chunk. expected places each column from the region's biome and height,
 * measured from the region origin. It then adds plants and, on planets, trees in marked columns.
 * matches reports whether the live chunk equals that rebuild.
 */
package com.dramenix.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/** Legacy durable terrain and periodic decoration snapshots. */
final class LegacyPlanetTerrainSnapshot {
    private static final String[] BIOMES = {"meadow","forest","dunes","badlands","tundra","glacier","fungal","volcanic"};
    /**
     * Surface block for each planet biome index 0..7; indices 0 and 1 share one block.
     */
    private static final Block[] TOP = {Blocks.f_50440_,Blocks.f_50440_,Blocks.f_49992_,Blocks.f_49993_,Blocks.f_50127_,Blocks.f_50354_,Blocks.f_50195_,Blocks.f_50137_};

    static boolean matches(ServerLevel level, PlanetRegionData.Region r, LevelChunk actual) {
        // Any entry in m_62954_ fails the match before the expected chunk is even built.
        if(!actual.m_62954_().isEmpty()) return false;
        LevelChunk expected=expected(level,r,actual.m_7697_());
        // Section pairs where both pass m_188008_ are skipped; otherwise all 4096 states are
        // compared and the first difference fails.
        for(int i=0;i<actual.m_151559_();i++){ LevelChunkSection a=actual.m_183278_(i), e=expected.m_183278_(i); if(a.m_188008_()&&e.m_188008_())continue; for(int x=0;x<16;x++)for(int y=0;y<16;y++)for(int z=0;z<16;z++) if(!a.m_62982_(x,y,z).equals(e.m_62982_(x,y,z)))return false; }
        return true;
    }

    static LevelChunk expected(ServerLevel level, PlanetRegionData.Region r, ChunkPos cp) {
        // fresh marks, at ox*16+oz, each column that terrain was laid in; trees only grow in those
        // columns.
        LevelChunk c=new LevelChunk(level,cp); BlockPos.MutableBlockPos p=new BlockPos.MutableBlockPos(); boolean[] fresh=new boolean[256];
        for(int ox=0;ox<16;ox++)for(int oz=0;oz<16;oz++){ int x=c.m_7697_().m_45604_()+ox, z=c.m_7697_().m_45605_()+oz, lx=x-r.x(), lz=z-r.z(); if(c.m_5885_(Heightmap.Types.WORLD_SURFACE,ox,oz)>=level.m_141937_())continue; fresh[ox*16+oz]=true; int t=LegacyPlanetTerrainShape.biome(r.seed(),lx,lz,r.moon(),r.palette()), h=LegacyPlanetTerrainShape.height(r.seed(),lx,lz,r.moon());
            // Planets fill above h up to y=78 with one block, while moons stop at h. Since h is at
            // least 60, y=48 always gets the base block. Below the top four layers, one cell in
            // 191 differs, and seed+y gives each layer its own roll.
            for(int y=48;y<=Math.max(h,r.moon()?h:78);y++){ BlockState s; if(y>h)s=Blocks.f_49990_.m_49966_(); else if(y==48)s=Blocks.f_50752_.m_49966_(); else if(y==h)s=(r.moon()?(t==0?Blocks.f_50498_:t==1?Blocks.f_50497_:Blocks.f_152497_):TOP[t]).m_49966_(); else if(y>h-4)s=(r.moon()?Blocks.f_152496_:(t==2?Blocks.f_50062_:t==3?Blocks.f_50352_:Blocks.f_50493_)).m_49966_(); else s=(Math.floorMod(LegacyPlanetTerrainShape.scatter(r.seed()+y,lx,lz,r.width()),191)==0?Blocks.f_49996_:(r.moon()?Blocks.f_152496_:Blocks.f_50069_)).m_49966_(); put(c,p.m_122178_(x,y,z),s,false);} 
            // Plants need h ≥ 79, above the y=78 fill, and use one hash per column: biomes 0-1 one
            // in 9, biome 2 a 3-high stack one in 93, biome 6 one in 11.
            if(!r.moon()&&h>=79){ long sc=LegacyPlanetTerrainShape.scatter(r.seed(),lx,lz,r.width()); if((t==0||t==1)&&Math.floorMod(sc,9)==0)put(c,p.m_122178_(x,h+1,z),Blocks.f_50034_.m_49966_(),false); if(t==2&&Math.floorMod(sc,93)==0)for(int y=1;y<=3;y++)put(c,p.m_122178_(x,h+y,z),Blocks.f_50128_.m_49966_(),false); if(t==6&&Math.floorMod(sc,11)==0)put(c,p.m_122178_(x,h+1,z),Blocks.f_50073_.m_49966_(),false); } }
        // Sample spots at 4 and 11 keep the ±2 leaf spread inside the chunk. A trunk needs biome
        // 1, h ≥ 80, 24 blocks from the origin and h+2 passing m_60795_. Leaves form a diamond: 25
        // cells at y=5, 21 at y=4 and y=6.
        if(!r.moon()) for(int ox:new int[]{4,11})for(int oz:new int[]{4,11}){ if(!fresh[ox*16+oz])continue; int x=c.m_7697_().m_45604_()+ox,z=c.m_7697_().m_45605_()+oz,lx=x-r.x(),lz=z-r.z(),t=LegacyPlanetTerrainShape.biome(r.seed(),lx,lz,false,r.palette()),h=LegacyPlanetTerrainShape.height(r.seed(),lx,lz,false); if(t==1&&h>=80&&!(Math.hypot(lx,lz)<24.0)&&c.m_8055_(new BlockPos(x,h+2,z)).m_60795_()) for(int y=1;y<=5;y++)put(c,p.m_122178_(x,h+y,z),Blocks.f_49999_.m_49966_(),false); else continue; for(int ox2=-2;ox2<=2;ox2++)for(int oz2=-2;oz2<=2;oz2++)for(int y=4;y<=6;y++) if(Math.abs(ox2)+Math.abs(oz2)+Math.abs(y-5)<5&&c.m_8055_(p.m_122178_(x+ox2,h+y,z+oz2)).m_60795_()) put(c,p,Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_,true),false); }
        return c;
    }
    /**
     * Same section write as the Nether builder's put: p must lie inside c.
     */
    private static void put(LevelChunk c,BlockPos p,BlockState s,boolean moved){ c.m_183278_(c.m_151564_(p.m_123342_())).m_62986_(p.m_123341_()&15,p.m_123342_()&15,p.m_123343_()&15,s);} private LegacyPlanetTerrainSnapshot(){}
}
