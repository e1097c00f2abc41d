/*
 * Gives the third-person camera a lagging chase effect during a super dash. prepareTakeoff records
 * the camera position just before takeoff. When the network reports an active SUPER_DASH,
 * acceptNetworkState fixes an anchor, using that recorded position if it is at most 60 ticks old
 * and the current camera otherwise. On each camera-angles event the camera is blended toward the
 * anchor with a weight from SuperDashCameraLag that fades over the configured catch-up ticks. tick
 * counts client ticks and drops stale recorded positions.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.FlightTrailStateS2CPacket;
import com.dramenix.noeabosses.NoeaClientConfig;
import com.dramenix.noeabosses.mixin.client.CameraAccessor;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class SuperDashCameraController {
    /**
     * Counts ticks while a player and level exist; it is reset to 0 when either is missing or on
     * reset.
     */
    private static int clientTick;
    private static int takeoffTick;
    /**
     * Integer.MIN_VALUE is only paired with a null pendingTakeoffCamera, and every freshness check
     * tests the camera for null first.
     */
    private static int pendingTakeoffTick = Integer.MIN_VALUE;
    private static boolean travelling;
    private static Vec3 takeoffCamera;
    private static Vec3 pendingTakeoffCamera;

    private SuperDashCameraController() {
    }

    public static void prepareTakeoff() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        pendingTakeoffCamera = minecraft.f_91063_.m_109153_().m_90583_();
        pendingTakeoffTick = clientTick;
    }

    public static void acceptNetworkState(boolean active, int effectMode) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (active && effectMode == FlightTrailStateS2CPacket.SUPER_DASH) {
            // Repeated active packets during a dash are ignored, so the anchor is not moved
            // partway through.
            if (travelling || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
                return;
            }
            Camera camera = minecraft.f_91063_.m_109153_();
            boolean pendingFresh = pendingTakeoffCamera != null
                    && clientTick - pendingTakeoffTick <= 60;
            takeoffCamera = pendingFresh ? pendingTakeoffCamera : camera.m_90583_();
            takeoffTick = clientTick;
            travelling = true;
            pendingTakeoffCamera = null;
            pendingTakeoffTick = Integer.MIN_VALUE;
        } else if (!active && travelling) {
            clearCamera();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            clientTick = 0;
            clearCamera();
            pendingTakeoffCamera = null;
            pendingTakeoffTick = Integer.MIN_VALUE;
            return;
        }
        clientTick++;
        // Expiry uses the same 60-tick window as the freshness check, so a pending position is
        // dropped once it could no longer be used.
        if (!travelling && pendingTakeoffCamera != null
                && clientTick - pendingTakeoffTick > 60) {
            pendingTakeoffCamera = null;
            pendingTakeoffTick = Integer.MIN_VALUE;
        }
    }

    /**
     * LOWEST priority runs this after the other listeners, so it works on the camera as they left
     * it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // When FusionSceneClient owns the camera for the local player, the chase effect stays out
        // of the way.
        if (minecraft.f_91074_ != null && FusionSceneClient.ownsCamera(minecraft.f_91074_.m_20148_())) {
            return;
        }
        if (!NoeaClientConfig.SUPER_DASH_CHASE_CAMERA.get()
                || minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 normal = camera.m_90583_();
        Vec3 adjusted = null;
        if (travelling && takeoffCamera != null) {
            // Adding the partial tick lets the weight change smoothly between client ticks.
            double age = clientTick - takeoffTick + event.getPartialTick();
            double weight = SuperDashCameraLag.anchorWeight(age,
                    NoeaClientConfig.SUPER_DASH_CAMERA_CATCHUP_TICKS.get(),
                    NoeaClientConfig.SUPER_DASH_CAMERA_LAG_STRENGTH.get());
            adjusted = normal.m_165921_(takeoffCamera, weight);
        }
        if (adjusted != null) {
            ((CameraAccessor) camera).noeabosses$setPosition(adjusted);
        }
    }

    /**
     * Clears the same state that tick clears when there is no player or level.
     */
    public static void reset() {
        clientTick = 0;
        clearCamera();
        pendingTakeoffCamera = null;
        pendingTakeoffTick = Integer.MIN_VALUE;
    }

    /**
     * Pending takeoff data is left alone; callers that need it gone clear it themselves.
     */
    private static void clearCamera() {
        travelling = false;
        takeoffCamera = null;
    }
}
