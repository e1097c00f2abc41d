/*
 * Renders the below-zero part of the other world on the client. It tints the fog color, tightens
 * fog to a 40 to 110 block sphere, draws translucent jelly meshes placed on a 32-block grid, and
 * shows a text hint when the crosshair rests on a HELL_EXIT block. Every handler first checks
 * HellSkyEffects.below(), so all of this stays off above y=0 and in other dimensions. The render
 * pass samples HellJellyPlacement per cell and layer, resting jellies on floors found by ground().
 * ground() caches one height per column in GROUND and drops that cache whenever the client level
 * object changes.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceBlocks;
import com.dramenix.noeabosses.HellJellyPlacement;
import com.dramenix.noeabosses.HellLandscape;
import com.dramenix.noeabosses.HellRiver;
import com.dramenix.noeabosses.HellTerrain;
import com.dramenix.noeabosses.JellyMesh;
import com.dramenix.noeabosses.V1Config;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class HellScenery {
    /**
     * Packed RGB ints indexed by the jelly's color value and unpacked by shifts in render; a color
     * value outside 0..3 would throw.
     */
    private static final int[] COLORS = {499167, 13899930, 16362820, 9381573};
    /**
     * Cached floor height for one column, plus the game time after which it must be recomputed.
     */
    private record Ground(int y, long expires) {}
    private static final Map<Long, Ground> GROUND = new HashMap<>();
    private static ClientLevel groundLevel;
    // First solid block below y=-16 (or generated terrain height), cached for a few seconds per column.
    private static int ground(int x, int z) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Comparing by reference clears every cached height on a dimension change or rejoin, so
        // heights read from a previous level are never reused.
        if (level != groundLevel) { GROUND.clear(); groundLevel = level; }
        long key = BlockPos.m_121882_(x, 0, z); long now = level.m_46467_(); Ground cached = GROUND.get(key);
        if (cached != null && cached.expires > now) return cached.y;
        int height = HellTerrain.height(x, z);
        // Only loaded chunks are scanned; otherwise the generated HellTerrain height stands. The
        // scan walks down from y=-16 and stops above the minimum build height, so an all-air
        // column also keeps the generated height.
        if (level.m_7232_(x >> 4, z >> 4)) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int y = -16; y > level.m_141937_(); y--) { if (!level.m_8055_(pos.m_122178_(x, y, z)).m_60795_()) { height = y; break; } }
        }
        // Expiry lands 100 to 139 ticks ahead, offset by floorMod(key, 40) so columns cached on
        // the same tick refresh on different ticks; a key with remainder 7 expires at now+107.
        // Past 512 entries the whole map is cleared rather than evicted one by one.
        if (GROUND.size() > 512) GROUND.clear(); GROUND.put(key, new Ground(height, now + 100L + Math.floorMod(key, 40))); return height;
    }
    @SubscribeEvent public static void color(ViewportEvent.ComputeFogColor event) {
        if (!HellSkyEffects.below()) return;
        var view = event.getCamera().m_90583_(); var level = Minecraft.m_91087_().f_91073_;
        var block = BlockPos.m_274446_(view); var fluid = level.m_6425_(block);
        // With the camera inside the Hell river fluid and below its surface height, the fog is a
        // flat dark red and the blend below is skipped.
        if (fluid.getFluidType() == HellRiver.TYPE.get() && view.f_82480_ < block.m_123342_() + fluid.m_76155_(level, block)) { event.setRed(.38f); event.setGreen(.018f); event.setBlue(.055f); return; }
        // cloud rises linearly from 0 at y=-38 to 1 at y=0, and pale only counts in proportion to
        // 1-cloud: at y=-38 with pale 1 the color is (.96, .54, .12), and near y=0 it approaches
        // (.92, .87, .68) whatever pale is.
        float cloud = (float) Math.max(0, Math.min(1, (event.getCamera().m_90583_().f_82480_ + 38) / 38));
        var at = event.getCamera().m_90583_(); float pale = (float) HellLandscape.pale((int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82481_));
        event.setRed(.8f + .12f * cloud + .16f * pale * (1 - cloud)); event.setGreen(.19f + .68f * cloud + .35f * pale * (1 - cloud)); event.setBlue(.2f + .48f * cloud - .08f * pale * (1 - cloud));
    }
    /**
     * Acts only when the camera's FogType is NONE. Canceling the event is what makes Forge apply
     * the new near, far and shape values. The 110-block far plane sits just past the 105-block
     * jelly cutoff used in render.
     */
    @SubscribeEvent public static void fog(ViewportEvent.RenderFog event) {
        if (!HellSkyEffects.below() || !event.getCamera().m_167685_().equals(FogType.NONE)) return;
        event.setNearPlaneDistance(40); event.setFarPlaneDistance(110); event.setFogShape(FogShape.SPHERE); event.setCanceled(true);
    }
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || !HellSkyEffects.below()) return;
        var mc = Minecraft.m_91087_(); var camera = event.getCamera().m_90583_(); PoseStack poseStack = event.getPoseStack();
        // Camera cell on the 32-block jelly grid; floorDiv keeps negative coordinates in the right
        // cell, so x=-1 gives cell -1, not 0.
        int cx = Math.floorDiv((int) Math.floor(camera.f_82479_), 32), cz = Math.floorDiv((int) Math.floor(camera.f_82481_), 32);
        double time = mc.f_91073_.m_46467_() + event.getPartialTick();
        // The depth test stays on so terrain hides jellies, but depth writes are off so
        // overlapping translucent jellies do not cut each other out; depth writes are restored at
        // the end.
        RenderSystem.enableDepthTest(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.enableCull(); RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_); var tesselator = Tesselator.m_85913_(); var buffer = tesselator.m_85915_();
        ArrayList<double[]> shapes = new ArrayList<>();
        int layers = V1Config.value(V1Config.HELL_JELLY_SKY_LAYERS);
        // Scans the 7 by 7 cells around the camera and layers 0 through layers inclusive, giving
        // layers+1 candidates per cell.
        for (int x = cx - 3; x <= cx + 3; x++) for (int z = cz - 3; z <= cz + 3; z++) for (int layer = 0; layer <= layers; layer++) {
            // A seed divisible by 3 leaves that cell and layer empty.
            long seed = HellJellyPlacement.seed(x, z, layer); if (Math.floorMod(seed, 3) == 0) continue;
            int px = HellJellyPlacement.x(x, seed), pz = HellJellyPlacement.z(z, seed);
            // Horizontal check at the camera's own height against 105 squared (11025), done before
            // the more costly ground lookup.
            if (camera.m_82531_(px, camera.f_82480_, pz) > 11025) continue;
            // Layer 0 rests on the floor under the jelly itself; higher layers use the floor under
            // the cell center, so cell (2, -1) samples column (80, -16).
            int floor = layer == 0 ? ground(px, pz) : ground(x * 32 + 16, z * 32 + 16);
            var jelly = HellJellyPlacement.sample(x, z, layer, floor, time); if (jelly == null) continue;
            double distance = camera.m_82531_(jelly.x(), jelly.y(), jelly.z());
            // Index 6 holds the squared 3D distance, used both for sorting and for fading.
            if (distance <= 11025) shapes.add(new double[]{jelly.x(), jelly.y(), jelly.z(), jelly.radius(), jelly.color(), jelly.tilt(), distance});
        }
        // Keep the 48 nearest, then draw them far to near for blending.
        shapes.sort(Comparator.comparingDouble(entry -> entry[6]));
        if (shapes.size() > HellJellyPlacement.MAX_VISIBLE) shapes.subList(HellJellyPlacement.MAX_VISIBLE, shapes.size()).clear();
        // Depth writes are off, so drawing far to near is what lets nearer jellies blend over
        // farther ones.
        shapes.sort(Comparator.comparingDouble(entry -> -entry[6]));
        for (double[] shape : shapes) {
            // The translation is taken relative to the camera to match the stage's pose stack;
            // each push is paired with the pop after the draw.
            poseStack.m_85836_(); poseStack.m_85837_(shape[0] - camera.f_82479_, shape[1] - camera.f_82480_, shape[2] - camera.f_82481_);
            poseStack.m_252781_(Axis.f_252403_.m_252977_((float) shape[5]));
            int color = COLORS[(int) shape[4]];
            // Fades by true distance: alpha is 0 at 105 blocks and .5 at 91, and it is capped at
            // .86 from about 81 blocks inward.
            float alpha = (float) Math.min(.86, Math.max(0, (105 - Math.sqrt(shape[6])) / 28));
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            // Each vertex scales the unit mesh by the radius and lights each channel as base/255 ×
            // shade + highlight, clamped to 1.
            for (var vertex : JellyMesh.TRIANGLES) buffer.m_252986_(poseStack.m_85850_().m_252922_(), (float) (shape[3] * vertex.x()), (float) (shape[3] * vertex.y()), (float) (shape[3] * vertex.z())).m_85950_(Math.min(1, ((color >> 16) & 255) / 255f * vertex.shade() + vertex.highlight()), Math.min(1, ((color >> 8) & 255) / 255f * vertex.shade() + vertex.highlight()), Math.min(1, (color & 255) / 255f * vertex.shade() + vertex.highlight()), alpha).m_5752_();
            // Each jelly is its own draw call.
            tesselator.m_85914_(); poseStack.m_85849_();
        }
        // Cull is left enabled on exit.
        RenderSystem.depthMask(true); RenderSystem.enableCull(); RenderSystem.disableBlend();
    }
    /**
     * Draws after the crosshair overlay, centered 18 pixels below the middle of the screen, only
     * while the hit block is HELL_EXIT and a player exists.
     */
    @SubscribeEvent public static void gateHint(RenderGuiOverlayEvent.Post event) {
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id()) || !HellSkyEffects.below()) return;
        var mc = Minecraft.m_91087_(); if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        if (mc.f_91077_ instanceof BlockHitResult hit
                && mc.f_91073_.m_8055_(hit.m_82425_()).m_60713_(DeepSpaceBlocks.HELL_EXIT.get())) {
            mc.f_91066_.f_92095_.m_90863_().getString();
            event.getGuiGraphics().m_280137_(mc.f_91062_,
                    "Return through the clouds above Hell",
                    mc.m_91268_().m_85445_() / 2,
                    mc.m_91268_().m_85446_() / 2 + 18, 0xFFFFD76A);
        }
    }
    private HellScenery() {}
}
