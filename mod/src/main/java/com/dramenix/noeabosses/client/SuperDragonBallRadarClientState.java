/*
 * Holds the last radar target sent to the client, along with the level and the Util.m_137550_ time
 * at which it arrived. isFresh treats the data as current only within the same level object and
 * for less than 5000 of those time units after arrival.
 */
package com.dramenix.noeabosses.client;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public final class SuperDragonBallRadarClientState {
    private static boolean active;
    private static int star;
    private static BlockPos position = BlockPos.f_121853_;
    private static ClientLevel world;
    private static long received;

    private SuperDragonBallRadarClientState() {
    }

    public static void accept(boolean enabled, int targetStar, BlockPos targetPosition) {
        active = enabled;
        star = targetStar;
        position = targetPosition;
        // The level is stored at receipt, so after a level change the old data stops counting as
        // fresh.
        world = Minecraft.m_91087_().f_91073_;
        received = Util.m_137550_();
    }

    public static boolean isActive() {
        return active;
    }

    public static int getStar() {
        return star;
    }

    public static BlockPos getPosition() {
        return position;
    }

    /**
     * Received at 10000, the data is fresh at 14999 and stale from 15000; the getters return the
     * stored values whether fresh or not.
     */
    public static boolean isFresh() {
        return world != null
                && world == Minecraft.m_91087_().f_91073_
                && Util.m_137550_() - received < 5000L;
    }
}
