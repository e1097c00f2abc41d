/*
 * Overrides the third-person camera's position and aim for a short window after a vanish step,
 * pulling it toward an anchor point and turning it toward the opponent. begin records the anchor,
 * the opponent's id, and the player's position, size and form. The client tick handler ages that
 * state and drops the anchor when the window runs out or any recorded value changes. The
 * camera-angle handler blends the normal camera toward the anchor, clips it against blocks and
 * re-aims it. It also keeps a rolling history of player and camera pairs that begin searches for a
 * better anchor, and reset clears all of it.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.UniverseEffectsConfig;
import com.dramenix.noeabosses.mixin.client.CameraAccessor;
import com.dramenix.noeabosses.sense.SenseConfig;
import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Presentation-only camera arbitration. It never touches gameplay ownership.
 */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class StepVanishCamera {
    /**
     * Camera position at the end of the last camera event, after any override; begin falls back to
     * it when no history entry qualifies.
     */
    private static Vec3 lastCamera;
    /**
     * Non-null only while the override is active; when null the camera handler leaves the camera
     * untouched.
     */
    private static Vec3 anchor;
    private static Vec3 fighterAt;
    private static ClientLevel world;
    private static UUID target;
    /**
     * Form snapshot taken at begin; any change during the window cancels the override, and it is
     * empty when stats are unavailable.
     */
    private static String form = "";
    private static float width;
    private static float height;
    /**
     * Client ticks since begin; the window lasts VANISH_HOLD plus VANISH_CATCHUP ticks.
     */
    private static int age;

    private StepVanishCamera() {
    }

    public static void begin() {
        Minecraft client = Minecraft.m_91087_();
        begin(AerialCombatClient.target(client));
    }

    public static void begin(LivingEntity opponent) {
        Minecraft client = Minecraft.m_91087_();
        // With no local player the departure falls back to Vec3.f_82478_, but eligible rejects
        // that case in the next overload before the value is used.
        begin(opponent, client.f_91074_ == null ? Vec3.f_82478_ : client.f_91074_.m_20182_());
    }

    public static void begin(LivingEntity opponent, Vec3 departure) {
        Minecraft client = Minecraft.m_91087_();
        // An ineligible context, a missing opponent, reduced motion or a non-positive motion
        // setting returns early and leaves any existing anchor as it was.
        if (!eligible(client) || opponent == null || SenseConfig.REDUCED_MOTION.get()
                || SenseConfig.MOTION.get() <= 0.0D) {
            return;
        }
        anchor = lastCamera == null ? client.f_91063_.m_109153_().m_90583_() : lastCamera;
        age = 0; world = client.f_91073_;
        // Only history shots whose distance value from departure is below 2.25 can replace the
        // anchor; each match lowers the bar, and because iteration runs newest first with a strict
        // comparison, the newest shot wins a tie.
        double bestPosition = 2.25D;
        if (historyWorld == client.f_91073_) {
            // Reuse the camera position recorded closest to where the fighter left from.
            for (Iterator<Shot> shots = history.descendingIterator(); shots.hasNext();) {
                Shot shot = shots.next(); double sourceDistance = shot.player.m_82557_(departure);
                if (sourceDistance < bestPosition) { bestPosition = sourceDistance; anchor = shot.camera; }
            }
        }
        // The focus combines the player's point and the opponent's point with weight 0.5.
        Vec3 focus = client.f_91074_.m_20191_().m_82399_().m_165921_(opponent.m_20191_().m_82399_(), 0.5D);
        Vec3 previousOffset = anchor.m_82546_(focus);
        // An anchor whose offset value lies between 1.0E-4 and 16 is recomputed from the focus
        // along that offset with factor 4.0; a near-zero offset is left alone, and so is a distant
        // anchor.
        if (previousOffset.m_82556_() > 1.0E-4D && previousOffset.m_82556_() < 16.0D) {
            anchor = focus.m_82549_(previousOffset.m_82541_().m_82490_(4.0D));
        }
        // These snapshots are the baseline that tick and camera compare against to end the
        // override early.
        fighterAt = client.f_91074_.m_20182_(); target = opponent.m_20148_();
        width = client.f_91074_.m_20205_(); height = client.f_91074_.m_20206_();
        form = form(client);
    }

    /**
     * Both handlers re-check this on every call, so opening a screen, leaving third-person back
     * view, or any other camera-owning feature becoming active ends the override.
     */
    private static boolean eligible(Minecraft client) {
        return client.f_91074_ != null && client.f_91073_ != null && client.f_91074_.m_6084_()
                && !client.f_91074_.m_20159_() && client.f_91080_ == null
                && client.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
                && !ClientGrabState.isLocalParticipant()
                && !ClientCloseRangeCombatState.isActive(client.f_91074_.m_19879_())
                && !FastFlightAuraEvents.isLocalSuperDashActive() && !SonicFlightClient.active()
                && !FusionSceneClient.ownsCamera(client.f_91074_.m_20148_());
    }

    /**
     * Joins the form group, the form and the model scaling into one string, so a single equals
     * check catches any transformation.
     */
    private static String form(Minecraft client) {
        StatsData stats = SensePowerResolver.stats(client.f_91074_); if (stats == null) return "";
        return stats.getCharacter().getActiveFormGroup() + ":" + stats.getCharacter().getActiveForm()
                + Arrays.toString(stats.getCharacter().getResolvedModelScaling());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();
        // Pre-increment means age is 1 on the first tick after begin; with hold 4 and catch-up 6,
        // the anchor is dropped on the tick age reaches 11.
        if (anchor != null && (++age > UniverseEffectsConfig.VANISH_HOLD.get()
                + UniverseEffectsConfig.VANISH_CATCHUP.get() || !eligible(client) || client.f_91073_ != world
                || fighterAt == null || client.f_91074_.m_20182_().m_82557_(fighterAt) > 144.0D
                || client.f_91074_.m_20205_() != width || client.f_91074_.m_20206_() != height
                || !form(client).equals(form))) anchor = null;
        // Clearing everything once the player or level is gone keeps history from one world out of
        // the next.
        if (client.f_91074_ == null || client.f_91073_ == null) reset();
    }

    /**
     * Lowest priority lets this override run after other listeners have set the angles.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft client = Minecraft.m_91087_(); Vec3 normal = event.getCamera().m_90583_();
        // Repeats the cheap cancellation checks every frame, so a teleport or view change takes
        // effect before the next tick.
        if (anchor != null && (!eligible(client) || client.f_91073_ != world || fighterAt == null
                || client.f_91074_.m_20182_().m_82557_(fighterAt) > 144.0D)) anchor = null;
        if (anchor != null && eligible(client) && !SenseConfig.REDUCED_MOTION.get()
                && SenseConfig.MOTION.get() > 0.0D) {
            // Passing a fractional age makes the blend move smoothly between ticks.
            double weight = CombatCameraPolicy.weight(age + event.getPartialTick(),
                    UniverseEffectsConfig.VANISH_HOLD.get(), UniverseEffectsConfig.VANISH_CATCHUP.get());
            Vec3 arbitrated = normal.m_165921_(anchor, weight);
            Vec3 eye = client.f_91074_.m_20299_((float) event.getPartialTick());
            // scale shortens the move from the eye toward the blended point; margin keeps the
            // camera 0.15 short of any hit.
            Vec3 move = arbitrated.m_82546_(eye); double scale = 1.0D; double margin = 0.15D;
            // Cast several offset rays so the camera stops short of walls.
            for (Vec3 ray : new Vec3[] {Vec3.f_82478_, new Vec3(0.15D, 0.15D, 0.0D),
                    new Vec3(-0.15D, 0.15D, 0.0D), new Vec3(0.0D, -0.15D, 0.15D),
                    new Vec3(0.0D, -0.15D, -0.15D)}) {
                BlockHitResult hit = client.f_91073_.m_45547_(new ClipContext(eye.m_82549_(ray), arbitrated.m_82549_(ray),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.f_91074_));
                // Example: for a move of length 4 and a hit 2.15 from the ray start, scale becomes
                // (2.15 - 0.15) / 4 = 0.5. The smallest value across the five rays wins, and a hit
                // inside the margin gives 0.
                if (hit.m_6662_() != HitResult.Type.MISS && move.m_82553_() > 0.0D) {
                    scale = Math.min(scale, Math.max(0.0D, hit.m_82450_().m_82554_(eye.m_82549_(ray)) - margin)
                            / move.m_82553_());
                }
            }
            Vec3 safe = eye.m_82549_(move.m_82490_(scale)); CameraAccessor accessor = (CameraAccessor) event.getCamera();
            accessor.noeabosses$setPosition(safe);
            // The aim point defaults to the player's own point; if the target is found alive, it
            // is combined with the target's point at 0.5.
            Vec3 opponent = client.f_91074_.m_20191_().m_82399_();
            for (Entity opponentEntity : client.f_91073_.m_104735_()) {
                if (opponentEntity.m_20148_().equals(target) && opponentEntity.m_6084_()) {
                    opponent = opponent.m_165921_(opponentEntity.m_20191_().m_82399_(), 0.5D);
                    break;
                }
            }
            Vec3 offset = opponent.m_82546_(safe);
            float aimedYaw = (float) Math.toDegrees(Math.atan2(offset.f_82481_, offset.f_82479_)) - 90.0F;
            float aimedPitch = (float) -Math.toDegrees(Math.atan2(offset.f_82480_,
                    Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_)));
            // Yaw moves by the wrapped difference times weight, so it turns the short way round;
            // pitch is blended by weight directly.
            event.setYaw(event.getYaw() + Mth.m_14177_(aimedYaw - event.getYaw()) * (float) weight);
            event.setPitch(Mth.m_14179_((float) weight, event.getPitch(), aimedPitch));
            accessor.noeabosses$setRotation(event.getYaw(), event.getPitch());
        }
        // Recorded every frame, whether or not an override ran, so the next begin has a starting
        // point.
        lastCamera = event.getCamera().m_90583_();
        // History belongs to a single level; a level change clears it.
        if (client.f_91073_ != historyWorld) { history.clear(); historyWorld = client.f_91073_; historyTick = -1; }
        // Stores at most one shot per player tick even though this event fires every frame, and
        // drops the oldest past 16.
        if (client.f_91074_ != null && historyTick != client.f_91074_.f_19797_) {
            historyTick = client.f_91074_.f_19797_;
            history.addLast(new Shot(client.f_91074_.m_20182_(), lastCamera));
            while (history.size() > 16) history.removeFirst();
        }
    }

    private record Shot(Vec3 player, Vec3 camera) {}
    private static final ArrayDeque<Shot> history = new ArrayDeque<>();
    private static ClientLevel historyWorld; private static int historyTick = -1;

    /**
     * Also clears the history, so the next begin can only use lastCamera after fresh frames.
     */
    public static void reset() {
        anchor = fighterAt = null; lastCamera = null; world = null; target = null; age = 0;
        history.clear(); historyWorld = null; historyTick = -1;
    }
}
