/*
 * Runs an automatic third-person orbit camera while the player rides a SpacePodEntity in the
 * DeepSpaceTravel.SPACE dimension. input, at the start of each client tick, handles the toggle
 * key. tick, at the end of each client tick, decides whether the camera is engaged, idle or handed
 * back to the player. camera then moves and rotates the view every frame around the pod. The
 * static fields are shared by all three handlers: previous being non-null is the only "active"
 * flag, and age drives both the orbit and the blend-in.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.NoeaClientConfig;
import com.dramenix.noeabosses.mixin.client.CameraAccessor;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class PodCinematicCamera {
    /**
     * Perspective in use just before engaging; restored by stop, and null whenever the orbit is
     * off.
     */
    private static CameraType previous;
    /**
     * Entity id of the pod being followed, or -1 when the player rides none; a new id restarts the
     * camera state.
     */
    private static int pod = -1;
    /**
     * Ticks since the orbit engaged, used as the orbit clock and for the 30-tick blend.
     */
    private static int age;
    /**
     * Consecutive ticks the pod barely moved; past 30 the orbit stops until it moves again.
     */
    private static int idle;
    /**
     * Latched when the player leaves third-person back while the orbit runs; cleared only by
     * toggle, a pod change, dismounting or the world unloading.
     */
    private static boolean manualOverride;

    public static boolean active() {
        return previous != null;
    }

    /**
     * Restores the saved perspective only if the view is still third-person back, so a perspective
     * the player picked is kept; pod and manualOverride are left for callers to reset.
     */
    private static void stop(Minecraft mc) {
        if (previous != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(previous);
        }
        previous = null;
        age = 0;
        idle = 0;
    }

    /**
     * Flips and saves the persisted setting, and clears manualOverride so the orbit can re-engage
     * next tick even after a manual perspective change.
     */
    private static void toggle(Minecraft mc) {
        boolean enabled = !NoeaClientConfig.POD_CINEMATIC.get();
        NoeaClientConfig.POD_CINEMATIC.set(enabled);
        NoeaClientConfig.SPEC.save();
        manualOverride = false;
        if (!enabled) {
            stop(mc);
        }
        mc.f_91074_.m_5661_(Component.m_237113_("Pro Cam " + (enabled ? "on" : "off")), true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Outside a pod in SPACE, with a screen open or while paused, presses are left queued for
        // tick to drain.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null || mc.m_91104_()
                || !(mc.f_91074_.m_20202_() instanceof SpacePodEntity)
                || !mc.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) {
            return;
        }
        // Each queued press toggles once, so two presses in the same tick cancel out.
        while (DeepSpaceKeyMappings.POD_CAMERA.m_90859_()) {
            // When both bindings share a key, drain the perspective toggle so only the pod camera reacts.
            if (mc.f_91066_.f_92101_.getKey().equals(DeepSpaceKeyMappings.POD_CAMERA.getKey())) {
                while (mc.f_91066_.f_92101_.m_90859_()) {
                }
            }
            toggle(mc);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            stop(mc);
            pod = -1;
            manualOverride = false;
            return;
        }
        // Runs only once the config is loaded; the migrated flag is set even when the key was
        // never the old default, so the check happens once.
        if (NoeaClientConfig.SPEC.isLoaded() && !NoeaClientConfig.POD_P_KEY_MIGRATED.get()) {
            // One-time move of the old default binding (key code 295) to P.
            if (DeepSpaceKeyMappings.POD_CAMERA.getKey().m_84873_() == 295) {
                DeepSpaceKeyMappings.POD_CAMERA.m_90848_(InputConstants.Type.KEYSYM.m_84895_(80));
                // Rebuilds the key lookup and saves options so the new binding takes effect and
                // persists.
                KeyMapping.m_90854_();
                mc.f_91066_.m_92169_();
            }
            NoeaClientConfig.POD_P_KEY_MIGRATED.set(true);
            NoeaClientConfig.SPEC.save();
        }
        if (mc.f_91080_ != null) {
            // Drop presses queued while a screen is open.
            while (DeepSpaceKeyMappings.POD_CAMERA.m_90859_()) {
            }
            return;
        }
        // While paused every field is frozen rather than reset, so the orbit resumes where it was.
        if (mc.m_91104_()) {
            return;
        }
        if (mc.f_91080_ == null) {
            // Drains any press input did not consume; it toggles only in a pod in SPACE, otherwise
            // it is discarded.
            while (DeepSpaceKeyMappings.POD_CAMERA.m_90859_()) {
                if (mc.f_91074_.m_20202_() instanceof SpacePodEntity
                        && mc.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) {
                    toggle(mc);
                }
            }
        }
        Entity vehicle = mc.f_91074_.m_20202_();
        // Dismounting, leaving SPACE or dying resets everything, including the pod id and the
        // override.
        if (!(vehicle instanceof SpacePodEntity)
                || !mc.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE) || !mc.f_91074_.m_6084_()) {
            stop(mc);
            pod = -1;
            manualOverride = false;
            return;
        }
        if (pod != vehicle.m_19879_()) {
            stop(mc);
            pod = vehicle.m_19879_();
            manualOverride = false;
        }
        // The player switched perspective manually: previous is dropped without restoring, so stop
        // will not undo their choice.
        if (active() && mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            previous = null;
            manualOverride = true;
        }
        // Config off, an override, or the pod failing GalaxyClientState.controlled all hand the
        // view back.
        if (!NoeaClientConfig.POD_CINEMATIC.get() || manualOverride || !GalaxyClientState.controlled(pod)) {
            stop(mc);
            return;
        }
        // Squared distance since the previous tick; 0.0004 equals 0.02 blocks per tick. Quiet
        // ticks count toward idle unless PodMotionClient is driving this pod.
        double movement = vehicle.m_20182_().m_82557_(new Vec3(vehicle.f_19854_, vehicle.f_19855_, vehicle.f_19856_));
        if (movement < 0.0004 && !PodMotionClient.controlled(pod)) {
            if (++idle > 30) {
                stop(mc);
            }
            return;
        }
        idle = 0;
        // Engaging saves the current perspective, forces third-person back and restarts the orbit
        // clock.
        if (!active()) {
            previous = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            age = 0;
        }
        age++;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // The orbit is skipped when inactive, with a screen open, when not riding a pod, or when
        // FusionSceneClient owns the camera.
        if (!active() || mc.f_91074_ == null || mc.f_91080_ != null
                || !(mc.f_91074_.m_20202_() instanceof SpacePodEntity vehicle)) {
            return;
        }
        if (FusionSceneClient.ownsCamera(mc.f_91074_.m_20148_())) {
            return;
        }
        // Seconds since engaging. The sweep swings ±0.9 rad with a period of about 52 s, the
        // height bobs 3 ± 1.3 blocks with a period of about 37 s, and the radius is 11 blocks
        // around the pod's interpolated mid-height.
        double time = (age + event.getPartialTick()) / 20.0;
        Vec3 target = vehicle.m_20318_((float) event.getPartialTick()).m_82520_(0, vehicle.m_20206_() * 0.5, 0);
        double heading = Math.toRadians(vehicle.m_146908_());
        double sweep = Math.sin(time * 0.12) * 0.9;
        double angle = heading + sweep;
        // With heading 0 and sweep 0, the offset is (0, 3, -11). Yaw 0 faces +z, so this sits the
        // camera 11 blocks behind the pod.
        Vec3 offset = new Vec3(Math.sin(angle) * 11.0, 3.0 + Math.sin(time * 0.17) * 1.3, -Math.cos(angle) * 11.0);
        Vec3 wanted = target.m_82549_(offset);
        Vec3 normal = event.getCamera().m_90583_();
        // Smoothstep ease from the vanilla camera into the orbit over 30 ticks.
        double blend = Math.min(1, (age + event.getPartialTick()) / 30.0);
        // Smoothstep example: at age 6, t = 0.2 gives 0.04 × 2.6 = 0.104, and t reaches 1 at 30
        // ticks.
        blend = blend * blend * (3 - 2 * blend);
        Vec3 position = normal.m_165921_(wanted, blend);
        // Vector from the blended camera position to the pod centre, aimed at even mid-blend.
        Vec3 look = target.m_82546_(position);
        ((CameraAccessor) event.getCamera()).noeabosses$setPosition(position);
        // atan2(-x, z) follows Minecraft's yaw convention; pitch is negated because positive pitch
        // looks down.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_, Math.hypot(look.f_82479_, look.f_82481_)));
        // Yaw blends along the wrapped difference, so crossing ±180° never spins the view the long
        // way round.
        event.setYaw(event.getYaw() + Mth.m_14177_(yaw - event.getYaw()) * (float) blend);
        event.setPitch(Mth.m_14179_((float) blend, event.getPitch(), pitch));
        event.setRoll(0);
        ((CameraAccessor) event.getCamera()).noeabosses$setRotation(event.getYaw(), event.getPitch());
    }

    private PodCinematicCamera() {
    }
}
