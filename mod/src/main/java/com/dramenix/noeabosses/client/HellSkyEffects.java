/*
 * Supplies the other world's dimension effects, registered once under noeabosses:otherworld, and
 * switches to a custom look whenever below() is true. Below y=0 it lifts the lightmap to a floor,
 * forces m_108884_ true and m_5781_ false, suppresses vanilla clouds and draws its own colored sky
 * sphere. Above y=0 every override defers to the parent. below() also gates HellScenery's fog and
 * jelly handlers.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.HellLandscape;
import com.dramenix.noeabosses.HellService;
import com.dragonminez.server.world.dimension.CustomSpecialEffects;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HellSkyEffects extends CustomSpecialEffects.OtherWorldEffects {
    @SubscribeEvent public static void register(RegisterDimensionSpecialEffectsEvent event) {
        // One shared instance; its behavior depends only on the static below() check made on each
        // call.
        event.register(ResourceLocation.fromNamespaceAndPath("noeabosses", "otherworld"), new HellSkyEffects());
    }
    // True while the camera is below y=0 in the other world.
    public static boolean below() {
        var mc = Minecraft.m_91087_();
        // Reads the camera position, not the player's, and returns false while no level is loaded.
        return mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(HellService.OTHER_WORLD)
                && mc.f_91063_.m_109153_().m_90583_().f_82480_ < 0.0D;
    }
    @Override public void adjustLightmapColors(ClientLevel level, float partial, float skyDarken, float blockFlicker, float skyLight, int block, int sky, Vector3f color) {
        // Raises each channel to at least .68, .57 and .74 and never lowers one, so (.2, .9, .3)
        // becomes (.68, .9, .74).
        if (below()) { color.x = Math.max(color.x, .68f); color.y = Math.max(color.y, .57f); color.z = Math.max(color.z, .74f); }
        else super.adjustLightmapColors(level, partial, skyDarken, blockFlicker, skyLight, block, sky, color);
    }
    @Override public boolean m_108884_() { return below() || super.m_108884_(); }
    @Override public boolean m_5781_(int x, int z) { return below() ? false : super.m_5781_(x, z); }
    @Override public boolean renderClouds(ClientLevel level, int ticks, float partial, PoseStack poseStack, double x, double y, double z, Matrix4f projection) {
        // Returning true tells Forge the clouds are handled, so vanilla clouds are skipped below
        // y=0.
        return below() || super.renderClouds(level, ticks, partial, poseStack, x, y, z, projection);
    }
    @Override public boolean renderSky(ClientLevel level, int ticks, float partial, PoseStack pose, Camera camera, Matrix4f projection, boolean foggy, Runnable setupFog) {
        if (!below()) return super.renderSky(level, ticks, partial, pose, camera, projection, foggy, setupFog);
        // With the depth test off and no depth writes, the sphere sits behind everything drawn
        // later; with cull off, its inside faces show.
        RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_); var tesselator = Tesselator.m_85913_(); var buffer = tesselator.m_85915_();
        // 12 rings of 15 degrees from pole to pole by 48 arcs of 7.5 degrees, giving 576 quads in
        // one batch.
        int rings = 12, arcs = 48; buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        var at = camera.m_90583_(); float pale = (float) HellLandscape.pale((int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82481_));
        // Sphere of radius 98 around the camera, brightest at the horizon.
        for (int ring = 0; ring < rings; ring++) for (int arc = 0; arc < arcs; arc++) {
            double lower = -Math.PI / 2 + ring * Math.PI / rings, upper = lower + Math.PI / rings;
            double left = arc * Math.PI * 2 / arcs, right = (arc + 1) * Math.PI * 2 / arcs;
            for (double[] point : new double[][]{{left, lower}, {right, lower}, {right, upper}, {left, upper}}) {
                // Color is computed per corner from its latitude, so shared edges match and the
                // gradient is smooth. horizon is 1 at the equator and about .04 at the poles,
                // which takes red from .98 down to about .79 when pale is 0.
                float horizon = (float) Math.exp(-Math.abs(point[1]) * 2);
                buffer.m_252986_(pose.m_85850_().m_252922_(), (float) (98 * Math.cos(point[1]) * Math.sin(point[0])), (float) (98 * Math.sin(point[1])),
                        (float) (98 * Math.cos(point[1]) * Math.cos(point[0]))).m_85950_(.78f + .20f * horizon + .02f * pale,
                        .035f + .26f * horizon + .32f * pale, .12f + .045f * horizon - .03f * pale, 1).m_5752_();
            }
        }
        // Restores cull, depth writes and the depth test before returning true, which skips the
        // vanilla sky.
        tesselator.m_85914_(); RenderSystem.enableCull(); RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); return true;
    }
}
