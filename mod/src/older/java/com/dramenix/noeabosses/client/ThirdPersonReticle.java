/*
 * Picks a living entity along the player's look ray, and draws a custom crosshair at the projected
 * aim point. Target picking casts a ray against block colliders, ignoring fluids, unless occlusion
 * is allowed. It then gathers nearby living entities and keeps the one whose adjusted box the
 * segment meets nearest the eye. Two GUI overlay handlers work as a pair. The Pre handler cancels
 * the vanilla crosshair in pod view, or when the rear shoulder camera runs with the reticle option
 * on. The Post handler, hooked on the hotbar overlay, draws four bars under the same shoulder
 * conditions, but never in pod view.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.NoeaClientConfig;
import com.dragonminez.client.render.camera.OverShoulderCamera;
import com.dragonminez.common.init.entities.SpacePodEntity;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class ThirdPersonReticle {
    /**
     * 6.5 * 16 = 104 blocks along the look ray.
     */
    private static final double DASH_REACH = 6.5D * 16.0D;
    /**
     * Distance of the aim point used when the current crosshair hit is absent or a miss.
     */
    private static final double RETICLE_MISS_DISTANCE = 128.0D;
    /**
     * Passed as the inflation for close combat; it is larger than the 0.38 used for dashes.
     */
    private static final double CLOSE_COMBAT_INFLATION = 0.48D;

    private ThirdPersonReticle() {
    }

    /**
     * The default dash pick lets blocks cut the ray short.
     */
    public static int pickDashTarget(Minecraft minecraft) {
        return pickDashTarget(minecraft, false);
    }

    /**
     * Returns the entity id, or -1 when nothing is hit or the player or level is absent.
     */
    public static int pickDashTarget(Minecraft minecraft, boolean allowOccluded) {
        TargetSelection selection = selectTarget(
                minecraft, DASH_REACH, 0.38D, allowOccluded);
        return selection == null ? -1 : selection.entityId();
    }

    public static int pickCloseCombatTarget(Minecraft minecraft) {
        TargetSelection selection = selectCloseCombatTarget(minecraft);
        return selection == null ? -1 : selection.entityId();
    }

    /**
     * Close combat uses a 15-block reach and never lets the ray pass through blocks.
     */
    public static TargetSelection selectCloseCombatTarget(Minecraft minecraft) {
        return selectTarget(minecraft,
                15.0D,
                CLOSE_COMBAT_INFLATION);
    }

    private static int pickTarget(Minecraft minecraft, double reach, double inflation) {
        TargetSelection selection = selectTarget(minecraft, reach, inflation);
        return selection == null ? -1 : selection.entityId();
    }

    private static TargetSelection selectTarget(
            Minecraft minecraft, double reach, double inflation) {
        return selectTarget(minecraft, reach, inflation, false);
    }

    private static TargetSelection selectTarget(
            Minecraft minecraft, double reach, double inflation, boolean allowOccluded) {
        // With no player or level, null is returned, which the pickers turn into -1.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return null;
        Vec3 start = minecraft.f_91074_.m_20299_(1.0F);
        Vec3 look = minecraft.f_91074_.m_20252_(1.0F).m_82541_();
        Vec3 intendedEnd = start.m_82549_(look.m_82490_(reach));
        BlockHitResult blockHit = minecraft.f_91073_.m_45547_(new ClipContext(
                start,
                intendedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                minecraft.f_91074_));
        // When blocks stop the ray and occlusion is not allowed, the segment ends at the block
        // hit, so entities behind a wall are never chosen.
        Vec3 end = allowOccluded || blockHit.m_6662_() == HitResult.Type.MISS
                ? intendedEnd
                : blockHit.m_82450_();
        // The coarse query box is built from the segment's endpoints with a 1.25 margin, so only
        // entities found in it get the exact segment test below.
        AABB search = new AABB(start, end).m_82400_(1.25D);

        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : minecraft.f_91073_.m_6443_(LivingEntity.class, search,
                living -> living != minecraft.f_91074_ && living.m_6084_() && !living.m_5833_())) {
            // Each candidate's box, adjusted by the inflation argument, is tested against the
            // start-end segment; an empty Optional means the segment misses it.
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(inflation).m_82371_(start, end);
            if (hit.isEmpty()) continue;
            double distance = start.m_82557_(hit.get());
            // Only a strictly smaller distance replaces the current best, so on a tie the earlier
            // candidate is kept.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        // The start and look vectors that produced the pick are returned with the id, so callers
        // can reuse the same ray.
        return best == null ? null : new TargetSelection(best.m_19879_(), start, look);
    }

    private record ScreenPoint(int x, int y) {
    }

    public record TargetSelection(
            int entityId,
            Vec3 origin,
            Vec3 direction) {
    }

    /**
     * Only the crosshair overlay is cancelled. Pod view hides it whatever the config says, while
     * the shoulder case also needs the reticle option enabled.
     */
    @SubscribeEvent
    public static void hideVanillaCrosshair(RenderGuiOverlayEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type() && podView(minecraft)) {
            event.setCanceled(true);
            return;
        }
        if (event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type()
                && isRearShoulderCamera(minecraft)
                && NoeaClientConfig.THIRD_PERSON_RETICLE.get()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // These conditions mirror the Pre handler, so the custom reticle appears exactly when the
        // shoulder case hid the vanilla one; in pod view both are hidden.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type() || podView(minecraft)
                || !isRearShoulderCamera(minecraft)
                || !NoeaClientConfig.THIRD_PERSON_RETICLE.get()) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        ScreenPoint point = projectedAimPoint(
                minecraft, graphics.m_280182_(), graphics.m_280206_(), event.getPartialTick());
        int x = point.x();
        int y = point.y();
        int arm = NoeaClientConfig.RETICLE_SIZE.get();
        int gap = NoeaClientConfig.RETICLE_GAP.get();
        int thickness = NoeaClientConfig.RETICLE_THICKNESS.get();
        // Example: thickness 3 gives half 1; with gap 2 and arm 4 at centre (100,100), the top bar
        // spans (99,94) to (102,98) and the bottom bar spans (99,103) to (102,107). The +1 offsets
        // keep the gaps equal on both sides of the centre pixel.
        int half = thickness / 2;
        int color = NoeaClientConfig.reticleArgb();
        graphics.m_280509_(x - half, y - gap - arm, x - half + thickness, y - gap, color);
        graphics.m_280509_(x - half, y + gap + 1, x - half + thickness, y + gap + arm + 1, color);
        graphics.m_280509_(x - gap - arm, y - half, x - gap, y - half + thickness, color);
        graphics.m_280509_(x + gap + 1, y - half, x + gap + arm + 1, y - half + thickness, color);
    }

    /**
     * True only with a player present, the back third-person camera type, and the shoulder camera
     * running.
     */
    private static boolean isRearShoulderCamera(Minecraft minecraft) {
        return minecraft.f_91074_ != null
                && minecraft.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
                && OverShoulderCamera.isRunning();
    }

    /**
     * Pod view means the player's m_20202_ is a SpacePodEntity and the camera is not first person.
     */
    private static boolean podView(Minecraft mc) {
        return mc.f_91074_ != null
                && mc.f_91074_.m_20202_() instanceof SpacePodEntity
                && mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON;
    }

    /**
     * Projects a world point with a pinhole model. The camera-to-target offset is split along the
     * camera's forward, left and up vectors, divided by depth and by the tangent of half the view
     * angle, and mapped from the -1..1 range to pixels.
     */
    private static ScreenPoint projectedAimPoint(
            Minecraft minecraft, int width, int height, float partialTick) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return new ScreenPoint(width / 2, height / 2);
        }
        Vec3 eye = minecraft.f_91074_.m_20299_(partialTick);
        Vec3 look = minecraft.f_91074_.m_20252_(partialTick).m_82541_();
        HitResult hit = minecraft.f_91077_;
        // With no usable crosshair hit, a point 128 blocks down the look ray is used, so the
        // reticle still follows the aim direction.
        Vec3 target = hit != null && hit.m_6662_() != HitResult.Type.MISS
                ? hit.m_82450_()
                : eye.m_82549_(look.m_82490_(RETICLE_MISS_DISTANCE));

        // Project the aim point onto the screen using the camera's basis vectors.
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 relative = target.m_82546_(camera.m_90583_());
        Vector3f lookVector = camera.m_253058_();
        Vector3f leftVector = camera.m_252775_();
        Vector3f upVector = camera.m_253028_();
        Vec3 forward = new Vec3(lookVector.x(), lookVector.y(), lookVector.z());
        Vec3 left = new Vec3(leftVector.x(), leftVector.y(), leftVector.z());
        Vec3 up = new Vec3(upVector.x(), upVector.y(), upVector.z());

        double depth = relative.m_82526_(forward);
        // Points at or behind the camera plane fall back to the screen centre, which also avoids
        // dividing by a near-zero depth.
        if (depth <= 0.01D) return new ScreenPoint(width / 2, height / 2);

        // Max(1, …) keeps a zero width or height from dividing by zero; the aspect ratio widens
        // the horizontal range.
        double aspect = Math.max(1, width) / (double) Math.max(1, height);
        double tangent = Math.tan(Math.toRadians(
                minecraft.f_91066_.m_231837_().m_231551_() * 0.5D));
        // The signs are negated because a positive left or up component must move the point toward
        // smaller pixel coordinates. A target straight ahead gives 0, which maps to width/2.
        double normalizedX = -relative.m_82526_(left) / (depth * tangent * aspect);
        double normalizedY = -relative.m_82526_(up) / (depth * tangent);
        int margin = 8;
        int x = (int) Math.round(width * 0.5D * (1.0D + normalizedX));
        int y = (int) Math.round(height * 0.5D * (1.0D + normalizedY));
        // Clamping keeps the reticle 8 pixels inside each edge; on a 400-wide screen, x = -50
        // becomes 8 and x = 500 becomes 392.
        return new ScreenPoint(
                Math.max(margin, Math.min(width - margin, x)),
                Math.max(margin, Math.min(height - margin, y)));
    }
}
