// Stand-in for the host mod's otherworld dimension: where spirits arrive
package com.dragonminez.server.world.dimension;

import net.minecraft.world.phys.Vec3;

public class OtherworldDimension {
    public static final Vec3 SPIRIT_ARRIVAL = new Vec3(0.5D, 100.0D, 0.5D);
}
