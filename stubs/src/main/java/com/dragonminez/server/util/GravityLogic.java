// Stand-in for the host mod's gravity rules: the stand-in has no gravity chambers, so flight is never stopped or slowed
package com.dragonminez.server.util;

import net.minecraft.server.level.ServerPlayer;

public class GravityLogic {
    public static boolean isFlightHardStopped(ServerPlayer player) {
        return false;
    }

    public static double getFlyFactor(ServerPlayer player) {
        return 1.0D;
    }
}
