// Stand-in for the host mod's over-the-shoulder camera: whether it is on for the player
package com.dragonminez.client.render.camera;

import net.minecraft.client.player.LocalPlayer;

public class OverShoulderCamera {
    private static boolean enabled;

    public static boolean isActive(LocalPlayer player, boolean firstPersonAllowed) {
        return enabled && player != null;
    }
}
