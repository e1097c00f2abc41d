// Stand-in for the host mod's otherworld landmarks: seventeen plain placeholder boxes of blocks in the upper Otherworld, each with standing room on top within its bounds, and the cloud deck spirits arrive on
package com.dragonminez.server.world.dimension;

import com.dragonminez.common.init.MainBlocks;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class OtherworldLandmarks {
    private static final List<BoundingBox> LANDMARKS = landmarks();

    /** Seventeen boxes in the upper Otherworld (y 120 to 126: stone to y 124, two blocks to stand in above): the first over the arrival, the rest on a grid around it. */
    private static List<BoundingBox> landmarks() {
        int x = (int) Math.floor(OtherworldDimension.SPIRIT_ARRIVAL.f_82479_);
        int z = (int) Math.floor(OtherworldDimension.SPIRIT_ARRIVAL.f_82481_);
        List<BoundingBox> boxes = new ArrayList<>();
        boxes.add(new BoundingBox(x - 4, 120, z - 4, x + 4, 126, z + 4));
        for (int index = 0; index < 16; index++) {
            int minX = -700 + index % 4 * 400, minZ = -700 + index / 4 * 500;
            boxes.add(new BoundingBox(minX, 120, minZ, minX + 8, 126, minZ + 8));
        }
        return List.copyOf(boxes);
    }

    public static List<BoundingBox> intersecting(ServerLevel level, BoundingBox box) {
        return LANDMARKS.stream().filter(landmark -> landmark.m_162395_() <= box.m_162399_() && landmark.m_162399_() >= box.m_162395_()
                && landmark.m_162396_() <= box.m_162400_() && landmark.m_162400_() >= box.m_162396_()
                && landmark.m_162398_() <= box.m_162401_() && landmark.m_162401_() >= box.m_162398_()).toList();
    }

    /** Lays the cloud deck spirits arrive on, just below SPIRIT_ARRIVAL, and fills each landmark with stone below its standing room. */
    public static void build(ServerLevel level) {
        BlockPos arrival = BlockPos.m_274446_(OtherworldDimension.SPIRIT_ARRIVAL).m_7495_();
        fill(level, new BoundingBox(arrival.m_123341_() - 8, arrival.m_123342_(), arrival.m_123343_() - 8,
                arrival.m_123341_() + 8, arrival.m_123342_(), arrival.m_123343_() + 8), MainBlocks.OTHERWORLD_CLOUD.get().m_49966_());
        for (BoundingBox box : LANDMARKS) {
            fill(level, new BoundingBox(box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_(), box.m_162400_() - 2, box.m_162401_()), Blocks.f_50069_.m_49966_());
        }
    }

    private static void fill(ServerLevel level, BoundingBox box, BlockState state) {
        for (BlockPos pos : BlockPos.m_121976_(box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_(), box.m_162400_(), box.m_162401_())) {
            level.m_7731_(pos, state, 2);
        }
    }
}
