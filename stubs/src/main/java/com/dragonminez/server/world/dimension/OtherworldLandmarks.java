// Stand-in for the host mod's otherworld landmarks: the stand-in builds none, so no landmark box intersects
package com.dragonminez.server.world.dimension;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class OtherworldLandmarks {
    public static List<BoundingBox> intersecting(ServerLevel level, BoundingBox box) {
        return List.of();
    }
}
