/*
 * Picks living targets along the player's look ray and draws a four-bar reticle in
 * over-the-shoulder third person. All pick and select methods funnel into one selectTarget, which
 * clips the ray against blocks, gathers nearby living entities and keeps the nearest one whose
 * enlarged box the ray crosses. The two overlay handlers share the same camera and config checks.
 * The vanilla crosshair is therefore cancelled wherever the reticle is drawn, and also in pod
 * view. The reticle sits where the current hit point projects onto the GUI.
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
    private static final double DASH_REACH = 104.0D; private static final double RETICLE_MISS_DISTANCE = 128.0D; private static final double CLOSE_COMBAT_INFLATION = 0.48D;
    private ThirdPersonReticle() {}
    public static int pickDashTarget(Minecraft mc) { return pickDashTarget(mc, false); }
    /**
     * Callers get -1 when there is no player, no level or no entity on the ray; allowOccluded lets
     * the pick ignore blocks entirely.
     */
    public static int pickDashTarget(Minecraft mc, boolean allowOccluded) { TargetSelection selection = selectTarget(mc, DASH_REACH, 0.38D, allowOccluded); return selection == null ? -1 : selection.entityId(); }
    public static int pickCloseCombatTarget(Minecraft mc) { TargetSelection selection = selectCloseCombatTarget(mc); return selection == null ? -1 : selection.entityId(); }
    public static TargetSelection selectCloseCombatTarget(Minecraft mc) { return selectTarget(mc, 15.0D, CLOSE_COMBAT_INFLATION); }
    private static int pickTarget(Minecraft mc, double reach, double inflation) { TargetSelection selection = selectTarget(mc, reach, inflation); return selection == null ? -1 : selection.entityId(); }
    private static TargetSelection selectTarget(Minecraft mc, double reach, double inflation) { return selectTarget(mc, reach, inflation, false); }
    private static TargetSelection selectTarget(Minecraft mc, double reach, double inflation, boolean allowOccluded) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        Vec3 eye = mc.f_91074_.m_20299_(1.0F); Vec3 look = mc.f_91074_.m_20252_(1.0F).m_82541_(); Vec3 intended = eye.m_82549_(look.m_82490_(reach));
        BlockHitResult obstruction = mc.f_91073_.m_45547_(new ClipContext(eye, intended, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        // Unless occlusion is allowed, the segment stops at the first colliding block, so entities
        // behind a wall are never picked.
        Vec3 end = allowOccluded || obstruction.m_6662_() == HitResult.Type.MISS ? intended : obstruction.m_82450_();
        AABB search = new AABB(eye, end).m_82400_(1.25D);
        LivingEntity best = null; double bestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : mc.f_91073_.m_6443_(LivingEntity.class, search, e -> e != mc.f_91074_ && e.m_6084_() && !e.m_5833_())) {
            // Each box is grown by the inflation before clipping. With the close-combat value
            // 0.48, an entity whose box sits 0.4 blocks off the ray still counts.
            Optional<Vec3> hit = entity.m_20191_().m_82400_(inflation).m_82371_(eye, end); if (hit.isEmpty()) continue;
            // Squared distance orders hits the same way true distance does, so the nearest entry
            // point wins; on a tie the entity listed first is kept.
            double distance = eye.m_82557_(hit.get()); if (distance < bestDistance) { best = entity; bestDistance = distance; }
        }
        return best == null ? null : new TargetSelection(best.m_19879_(), eye, look);
    }
    @SubscribeEvent public static void hideVanillaCrosshair(RenderGuiOverlayEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        // In a pod's third-person view the crosshair is always cancelled and render also returns,
        // so no crosshair shows at all. Otherwise it is cancelled only when render will draw the
        // reticle.
        if (event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type() && podView(mc)) { event.setCanceled(true); return; }
        if (event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type() && isRearShoulderCamera(mc) && NoeaClientConfig.THIRD_PERSON_RETICLE.get()) event.setCanceled(true);
    }

    @SubscribeEvent public static void render(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_(); if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type() || podView(mc)) return; if (!isRearShoulderCamera(mc) || !NoeaClientConfig.THIRD_PERSON_RETICLE.get()) return;
        GuiGraphics g = event.getGuiGraphics(); ScreenPoint aim = projectedAimPoint(mc, g.m_280182_(), g.m_280206_(), event.getPartialTick());
        int x = aim.x(), y = aim.y(), s = NoeaClientConfig.RETICLE_SIZE.get(), gap = NoeaClientConfig.RETICLE_GAP.get(), t = NoeaClientConfig.RETICLE_THICKNESS.get(), half = t / 2; int c = NoeaClientConfig.reticleArgb();
        // The +1 on the lower and right bars keeps the gaps even. At y 100, gap 2 and size 4, the
        // top bar fills rows 94 to 97 and the bottom bar fills rows 103 to 106, leaving two clear
        // rows on each side.
        g.m_280509_(x - half, y - gap - s, x - half + t, y - gap, c); g.m_280509_(x - half, y + gap + 1, x - half + t, y + gap + s + 1, c);
        g.m_280509_(x - gap - s, y - half, x - gap, y - half + t, c); g.m_280509_(x + gap + 1, y - half, x + gap + s + 1, y - half + t, c);
    }

    private static boolean isRearShoulderCamera(Minecraft mc) { return mc.f_91074_ != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK && OverShoulderCamera.isActive(mc.f_91074_, false); }

    private static boolean podView(Minecraft mc) { return mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof SpacePodEntity && mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON; }

    // Projects the aimed world point onto the screen through the camera basis and field of view.
    private static ScreenPoint projectedAimPoint(Minecraft mc, int width, int height, float partialTick) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return new ScreenPoint(width / 2, height / 2);
        Vec3 eye = mc.f_91074_.m_20299_(partialTick), look = mc.f_91074_.m_20252_(partialTick).m_82541_();
        HitResult hit = mc.f_91077_; Vec3 target = hit != null && hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : eye.m_82549_(look.m_82490_(RETICLE_MISS_DISTANCE));
        Camera camera = mc.f_91063_.m_109153_(); Vec3 relative = target.m_82546_(camera.m_90583_());
        Vector3f cf = camera.m_253058_(), cl = camera.m_252775_(), cu = camera.m_253028_();
        Vec3 forward = new Vec3(cf.x(), cf.y(), cf.z()), left = new Vec3(cl.x(), cl.y(), cl.z()), up = new Vec3(cu.x(), cu.y(), cu.z());
        // This is the depth along the camera's forward axis. At or behind the camera the
        // projection has no meaning, so the reticle falls back to the screen centre.
        double distance = relative.m_82526_(forward); if (distance <= 0.01D) return new ScreenPoint(width / 2, height / 2);
        double aspect = (double) Math.max(1, width) / Math.max(1, height), tan = Math.tan(Math.toRadians(mc.f_91066_.m_231837_().m_231551_() * 0.5D));
        // Dividing by depth times the tangent of half the FOV option gives -1..1 screen
        // coordinates, with x also divided by the aspect ratio. Both are negated because left and
        // up point opposite to GUI x and y.
        double px = -relative.m_82526_(left) / (distance * tan * aspect), py = -relative.m_82526_(up) / (distance * tan);
        // The coordinates are mapped to pixels and clamped to 8 px inside the edges; for example,
        // width 400 with px 0.5 gives x 300.
        int padding = 8, x = (int) Math.round(width * 0.5D * (1.0D + px)), y = (int) Math.round(height * 0.5D * (1.0D + py));
        return new ScreenPoint(Math.max(padding, Math.min(width - padding, x)), Math.max(padding, Math.min(height - padding, y)));
    }

    /**
     * origin and direction hold the eye position and look vector used for the pick, so callers can
     * reuse the same ray.
     */
    public record TargetSelection(int entityId, Vec3 origin, Vec3 direction) {} private record ScreenPoint(int x, int y) {}
}
