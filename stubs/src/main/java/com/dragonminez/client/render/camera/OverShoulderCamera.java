// Stand-in for the host mod's over-the-shoulder camera: on in third person behind the player, where each frame the camera eases to the player's right shoulder
package com.dragonminez.client.render.camera;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class OverShoulderCamera {
    private static final double SHOULDER_OFFSET = 0.75D;
    /** How far right of the player the camera sits now; negative is the left shoulder. */
    private static double curRight;

    public static boolean isActive(LocalPlayer player, boolean firstPersonAllowed) {
        CameraType view = Minecraft.m_91087_().f_91066_.m_92176_();
        return player != null && (view == CameraType.THIRD_PERSON_BACK || firstPersonAllowed && view.m_90612_());
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        double target = isActive(Minecraft.m_91087_().f_91074_, false) ? SHOULDER_OFFSET : 0.0D;
        curRight += (target - curRight) * 0.5D;
    }
}
