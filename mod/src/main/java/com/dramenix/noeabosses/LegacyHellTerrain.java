/*
 * Builds a Nether-style floor into one chunk and decorates it. build fills every column up to
 * height(x,z). scenerySeed may then add a leaning spire with four posts, and chunks on a 16-chunk
 * grid get an exit gate. All blocks go through put, and heightmaps are refreshed only once
 * everything is placed.
 */
package com.dramenix.noeabosses;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Legacy Nether threshold terrain builder and decorator. */
final class LegacyHellTerrain {
    /**
     * A rounded sum of three waves with amplitudes 12, 9 and 4 around -132, so results stay in
     * -157..-107; at (0,0) it gives 12·sin(1)+9 ≈ 19.1, which rounds to 19, so the height is -113.
     */
    public static int height(int x, int z) {
        return -132 + (int)Math.round(12.0 * Math.sin(x * 0.031 + Math.cos(z * 0.019)) + 9.0 * Math.cos(z * 0.043) + 4.0 * Math.sin((x + z) * 0.091));
    }
    public static long scenerySeed(int x, int z) { return V095CustomPlanetPolicy.mix64(0x48454c4c4e4f4541L ^ (long)x * 341873128712L ^ (long)z * 132897987541L); }
    /**
     * Writes straight into the section picked from y, at the low four bits of each coordinate, so
     * p must lie inside c.
     */
    private static void put(LevelChunk c, BlockPos p, BlockState s, boolean moved) { c.m_183278_(c.m_151564_(p.m_123342_())).m_62986_(p.m_123341_() & 15, p.m_123342_() & 15, p.m_123343_() & 15, s); }
    static void build(LevelChunk c) {
        // Returns before writing anything if any section with a negative m_151568_ value fails
        // m_188008_.
        for (int i=0;i<c.m_151559_();i++) if (c.m_151568_(i)<0 && !c.m_183278_(i).m_188008_()) return;
        BlockPos.MutableBlockPos p=new BlockPos.MutableBlockPos(); int bx=c.m_7697_().m_45604_(),bz=c.m_7697_().m_45605_();
        // Fills y=-256..h only where the current state passes m_60795_. The top eight layers
        // (h-7..h) switch block on a sin/cos pattern, e.g. (0,0) gives 1 > 0.30.
        for(int x=bx;x<bx+16;x++) for(int z=bz;z<bz+16;z++){ int h=height(x,z); for(int y=-256;y<=h;y++){ p.m_122178_(x,y,z); if(!c.m_8055_(p).m_60795_())continue; Block b=y==-256?Blocks.f_50752_:(y<h-7?Blocks.f_50297_:(Math.sin(x*.17+z*.11)+Math.cos(z*.21)>.30?Blocks.f_50544_:Blocks.f_50500_)); put(c,p,b.m_49966_(),false);} }
        // One chunk in four gets a spire 8..19 high whose radius shrinks from 3.5 and leans +x by
        // 0.18 per layer, clipped at the east edge. Corner posts at ±4 rise 5 to 8 blocks from
        // their own ground.
        long seed=scenerySeed(c.m_7697_().f_45578_,c.m_7697_().f_45579_); if(Math.floorMod(seed,4)==0){ int cx=bx+7,cz=bz+8,h=height(cx,cz),sz=8+Math.floorMod(seed>>>8,12); for(int y=0;y<sz;y++) for(int x=-3;x<=3;x++) for(int z=-3;z<=3;z++){double rr=3.5*(1.0-y/(double)sz); if(x*x+z*z>rr*rr)continue; p.m_122178_(cx+x+(int)(y*.18),h+y,cz+z); if(p.m_123341_()<=bx+15&&c.m_8055_(p).m_60795_()) put(c,p,(y%4==0?Blocks.f_50723_:Blocks.f_50730_).m_49966_(),false);} for(int i=0;i<4;i++){int ox=i%2==0?-4:4,oz=i<2?-4:4,gh=height(cx+ox,cz+oz); for(int y=0;y<5+i;y++){p.m_122178_(cx+ox,gh+y,cz+oz); if(c.m_8055_(p).m_60795_())put(c,p,Blocks.f_50080_.m_49966_(),false);}} }
        // Chunks whose coordinates are both multiples of 16 get a 9×9 floor, two 6-high pillars, a
        // lintel and HELL_EXIT, written without checks.
        if(Math.floorMod(c.m_7697_().f_45578_,16)==0&&Math.floorMod(c.m_7697_().f_45579_,16)==0){int cx=bx+8,cz=bz+8,y=height(cx,cz)+1; for(int x=-4;x<=4;x++) for(int z=-4;z<=4;z++)put(c,new BlockPos(cx+x,y-1,cz+z),Blocks.f_50735_.m_49966_(),false); for(int h=0;h<6;h++) for(int x:new int[]{-2,2})put(c,new BlockPos(cx+x,y+h,cz),Blocks.f_50283_.m_49966_(),false); for(int x=-2;x<=2;x++)put(c,new BlockPos(cx+x,y+6,cz),Blocks.f_50074_.m_49966_(),false); put(c,new BlockPos(cx,y,cz),((Block)DeepSpaceBlocks.HELL_EXIT.get()).m_49966_(),false);} Heightmap.m_64256_(c,EnumSet.allOf(Heightmap.Types.class)); c.m_8092_(true);
    }
}
