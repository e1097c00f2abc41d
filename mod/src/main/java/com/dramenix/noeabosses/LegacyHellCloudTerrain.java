/*
 * Writes terrain straight into a chunk's sections. Each column is filled from the minimum build
 * height up to a height from HellLandscape, with layered blocks. At most one seeded feature is
 * then added around the chunk centre: a leaning trunk with branches on pale ground, or a tapering
 * spire elsewhere. Biomes are set for sections below y = 0, and then the heightmaps are rebuilt
 * and the chunk is marked changed. Feature blocks go through placeAir, so they only fill air
 * inside this chunk.
 */
package com.dramenix.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

final class LegacyHellCloudTerrain {

    private static int height(int x, int z) {
        return HellLandscape.height(x, z);
    }

    private static long scenerySeed(int x, int z) {
        return HellTerrain.scenerySeed(x, z);
    }

    private static void put(LevelChunk chunk, BlockPos pos, BlockState state) {
        // Writes into the section directly with coordinates masked to 0–15. The position must lie
        // in this chunk, since out-of-chunk x or z would wrap onto the wrong column. The
        // heightmaps are not updated until the end of build.
        chunk.m_183278_(chunk.m_151564_(pos.m_123342_())).m_62986_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state);
    }

    static void build(LevelChunk chunk) {
        int bx = chunk.m_7697_().m_45604_(); int bz = chunk.m_7697_().m_45605_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bx; x < bx + 16; x++) for (int z = bz; z < bz + 16; z++) {
            int top = height(x, z); boolean pale = HellLandscape.pale(x,z)>.5;
            for (int y = chunk.m_141937_(); y <= top; y++) {
                // One bedrock-style layer sits at the minimum height, and anything more than six
                // below the top is the deep block. In pale columns the top block differs from the
                // six beneath it. Elsewhere everything up to top−3 is the deep block, and noise
                // above 0.12 picks the top three layers. With top = 40 that means 38, 39 and 40.
                Block block = y == chunk.m_141937_()?Blocks.f_50752_: y < top - 6?Blocks.f_50297_: pale? (y==top?Blocks.f_49992_:Blocks.f_50062_): y < top - 2?Blocks.f_50297_: HellLandscape.noise(x,z,12)>.12?Blocks.f_50544_:Blocks.f_50500_;
                put(chunk, pos.m_122178_(x,y,z), block.m_49966_());
            }
        }
        // The feature comes from the chunk's scenery seed. The pale test at the centre column uses
        // 0.55, stricter than the 0.5 used for surface blocks.
        long seed = scenerySeed(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_); int x=bx+8,z=bz+8; boolean pale=HellLandscape.pale(x,z)>.55;
        // Two thirds of pale chunks (seed mod 3 ≠ 0) get a trunk. One third of other chunks (seed
        // mod 3 = 0) get a spire.
        if (pale && Math.floorMod(seed,3)!=0) {
            // Trunk height runs from 12 to 24.
            int base=height(x,z)+1, h=12+Math.floorMod(seed>>>8,13);
            // The trunk is 3×3, and only its centre column goes on for the last four layers. It
            // leans toward +x by y*0.08 rounded down, a one-block shift from y = 13, and every
            // fifth layer uses the second block.
            for(int y=0;y<h;y++) for(int dx=-1;dx<=1;dx++)for(int dz=-1;dz<=1;dz++) if(y<h-4||(dx==0&&dz==0)) placeAir(chunk,pos.m_122178_(x+dx+(int)(y*.08),base+y,z+dz),y%5==0?Blocks.f_50354_:Blocks.f_152497_);
            // Parity of the branch index picks ±x and branch < 2 picks +z. The x reach is capped
            // at 5 and the z reach at 3, and each branch starts one block higher than the last and
            // climbs one per step.
            for(int branch=0;branch<4;branch++)for(int t=0;t<8;t++){int xx=x+(branch%2==0?1:-1)*Math.min(5,t), zz=z+(branch<2?1:-1)*Math.min(3,t/2); placeAir(chunk,pos.m_122178_(xx,base+h/3+branch+t,zz),t%3==0?Blocks.f_50354_:Blocks.f_152497_);}
            // On seed mod 5 = 0, a 21-block disc (dx²+dz² < 5) sits on the surface around block
            // (3, 3) of the chunk.
            if(Math.floorMod(seed,5)==0)for(int dx=-2;dx<=2;dx++)for(int dz=-2;dz<=2;dz++)if(dx*dx+dz*dz<5)placeAir(chunk,pos.m_122178_(bx+3+dx,height(bx+3+dx,bz+3+dz)+1,bz+3+dz),Blocks.f_152470_);
        } else if(!pale&&Math.floorMod(seed,3)==0){
            // Spire height runs from 9 to 29. Dark spires occur only when the seed is a multiple
            // of 15.
            int base=height(x,z)+1,h=9+Math.floorMod(seed>>>8,21); boolean dark=Math.floorMod(seed,5)==0;
            // The radius shrinks from 5.3 at the base as (1−y/h)^1.5. At h=10 and y=5 it is about
            // 1.87, while the ±5 loop trims the widest base rings.
            for(int y=0;y<h;y++)for(int dx=-5;dx<=5;dx++)for(int dz=-5;dz<=5;dz++){double width=5.3*Math.pow(1-(double)y/h,1.5); if(dx*dx+dz*dz<=width*width)placeAir(chunk,pos.m_122178_(x+dx+(int)(y*.075),base+y,z+dz),dark?(y%5==0?Blocks.f_50080_:Blocks.f_50730_):(y%7==0?Blocks.f_50500_:Blocks.f_50297_));}
            // For even seeds, six spokes 60° apart stand on the surface five blocks out, with
            // heights 3, 4, 5, 3, 4, 5.
            if(Math.floorMod(seed,2)==0)for(int spoke=0;spoke<6;spoke++)for(int y=0;y<3+spoke%3;y++){int xx=(int)Math.round(Math.cos(spoke*Math.PI/3)*5),zz=(int)Math.round(Math.sin(spoke*Math.PI/3)*5);placeAir(chunk,pos.m_122178_(x+xx,height(x+xx,z+zz)+1+y,z+zz),Blocks.f_50080_);}
        }
        Registry<Biome> r=chunk.m_62953_().m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256952_);
        Holder.Reference<Biome> purple=r.m_246971_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256952_,ResourceLocation.fromNamespaceAndPath("noeabosses","hell_purple_basins"))), grove=r.m_246971_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256952_,ResourceLocation.fromNamespaceAndPath("noeabosses","hell_pale_groves")));
        // Sections below y = 0 get the pale grove or purple basin biome per quart column.
        for(int i=0;i<chunk.m_151559_();i++) if(chunk.m_151568_(i)<0){ LevelChunkSection s=chunk.m_183278_(i); s.m_280631_((qx,qy,qz,p)->HellLandscape.pale(qx*4,qz*4)>.5?grove:purple,null,bx>>2,chunk.m_151568_(i)*4,bz>>2);}
        // Needed because put bypasses the chunk's own heightmap updates.
        Heightmap.m_64256_(chunk, java.util.EnumSet.allOf(Heightmap.Types.class)); chunk.m_8092_(true);
    }

    private static void placeAir(LevelChunk chunk, BlockPos pos, Block block) {
        // Skips positions outside this chunk and any non-air block. Leaves are set persistent so
        // they are not subject to decay.
        if (new ChunkPos(pos).equals(chunk.m_7697_()) && chunk.m_8055_(pos).m_60795_()) {
            BlockState state = block.m_49966_();
            if (block instanceof LeavesBlock) state = state.m_61124_(LeavesBlock.f_54419_, true);
            put(chunk, pos, state);
        }
    }
}
