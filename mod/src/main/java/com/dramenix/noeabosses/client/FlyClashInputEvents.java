/*
 * Turns two presses of the SUPER_DASH_ATTACK mapping within a short window into a fly clash
 * request. Each accepted press is timed against the previous one, which is held in the static
 * lastPressNanos. On a double press, the held keys choose a SuperDashMode, ThirdPersonReticle
 * picks a target for that mode, the camera takeoff is prepared, and DeepSpaceNetwork sends the
 * request, in that order.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.SuperDashMode;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Detects a double press of the super dash key and requests a fly clash.
 * Held movement keys select the dash mode.
 */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class FlyClashInputEvents {
    private static long lastPressNanos;

    private FlyClashInputEvents() {
    }

    @SubscribeEvent
    public static void onKey(final InputEvent.Key event) {
        // Only the GLFW press action counts, so key repeats and releases never move the timer.
        if (!V090KeyMappings.SUPER_DASH_ATTACK.m_90832_(event.getKey(), event.getScanCode())
                || event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }

        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) {
            return;
        }

        final long now = System.nanoTime();
        final long interval = now - lastPressNanos;
        // The stamp is saved before the range check, so a press that comes too soon (under 50 ms)
        // or too late (over 650 ms) becomes the first press of a new pair.
        lastPressNanos = now;
        if (interval < 50_000_000L || interval > 650_000_000L) {
            return;
        }
        // Clearing the stamp stops the press that triggered a clash from also serving as the first
        // press of the next one.
        lastPressNanos = 0L;

        final SuperDashMode mode = selectedMode(minecraft);
        final int target = ThirdPersonReticle.pickDashTarget(minecraft, mode.isBlindSide());
        SuperDashCameraController.prepareTakeoff();
        DeepSpaceNetwork.requestFlyClash(target, mode);
    }

    /**
     * The checks run in a fixed priority: f_92087_ wins over f_92085_. The left and right arcs
     * apply only when exactly one of f_92086_ and f_92088_ is held; both held or neither held
     * gives STRAIGHT.
     */
    private static SuperDashMode selectedMode(final Minecraft minecraft) {
        if (minecraft.f_91066_.f_92087_.m_90857_()) {
            return SuperDashMode.BLIND_SIDE;
        }
        if (minecraft.f_91066_.f_92085_.m_90857_()) {
            return SuperDashMode.FORWARD_ARC;
        }

        final boolean left = minecraft.f_91066_.f_92086_.m_90857_();
        final boolean right = minecraft.f_91066_.f_92088_.m_90857_();
        if (left != right) {
            return left ? SuperDashMode.LEFT_ARC : SuperDashMode.RIGHT_ARC;
        }
        return SuperDashMode.STRAIGHT;
    }
}
