/*
 * Registers a DimensionSpecialEffects under noeabosses:deep_space that gives the dimension a fixed
 * dark blue fog, suppresses clouds and replaces the sky. renderSky tints a six-faced textured sky
 * box by CosmosSky.visibility and then draws CosmosSky on top. It restores the render state in a
 * finally block. While ShaderPackCompatibility reports an active shader pack, the sky is drawn
 * only when CelestialSkyPass.drawing() is true, with depth testing on; otherwise it is drawn with
 * depth testing off.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "noeabosses",
		bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DeepSpaceSpecialEffects extends DimensionSpecialEffects {

	private static final ResourceLocation EFFECT_ID = ResourceLocation
			.fromNamespaceAndPath("noeabosses", "deep_space");
	private static final ResourceLocation SKY = ResourceLocation
			.fromNamespaceAndPath("noeabosses",
					"textures/environment/deep_space_sky.png");

	private DeepSpaceSpecialEffects() {
		// The arguments are a cloud height of NaN, no ground, the END sky type, a forced bright
		// lightmap and no constant ambient light.
		super(Float.NaN, false, DimensionSpecialEffects.SkyType.END, true, false);
	}

	@SubscribeEvent
	public static void register(RegisterDimensionSpecialEffectsEvent event) {event.register(EFFECT_ID, new DeepSpaceSpecialEffects());
	}

	@Override
	public Vec3 m_5927_(Vec3 fogColor, float brightness) {
		// The incoming fog colour and brightness are ignored, so the fog stays the same dark blue
		// whatever they are.
		return new Vec3(0.012, 0.016, 0.038);
	}

	@Override
	public boolean m_5781_(int x, int y) {
		return false;
	}

	@Override
	public boolean renderClouds(ClientLevel level, int ticks,
			float partialTick, PoseStack poseStack, double camX, double camY,
			double camZ, Matrix4f projectionMatrix) {
		// Returning true tells Forge the clouds were handled, so none are drawn.
		return true;
	}

	@Override
	public boolean renderSky(ClientLevel level, int ticks,
			float partialTick, PoseStack poseStack, Camera camera,
			Matrix4f projectionMatrix, boolean withFog, Runnable setupFog) {
		// In shader-pack mode outside the celestial pass, this returns true without drawing, so
		// neither this sky nor the vanilla sky appears in that call.
		if (ShaderPackCompatibility.active() && !CelestialSkyPass.drawing())
			return true;
		if (CelestialSkyPass.drawing()) {
			RenderSystem.enableDepthTest();
		} else {
			RenderSystem.disableDepthTest();
		}
		// The sky faces write no depth, so world geometry drawn afterwards is not hidden behind
		// them.
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(CelestialShaders::texture);
		RenderSystem.setShaderTexture(0, SKY);
		float skySky = CosmosSky.visibility();
		// The tint scales with visibility: at 1.0 the colour is (0.07, 0.09, 0.16), and at 0.5 it
		// is (0.035, 0.045, 0.08).
		RenderSystem.setShaderColor(0.07F * skySky, 0.09F * skySky, 0.16F * skySky,
				1.0F);
		try {
			Tesselator tesselator = Tesselator.m_85913_();
			BufferBuilder builder = tesselator.m_85915_();
			// Draw the six faces of the sky box by rotating one quad.
			for (int side = 0; side < 6; side++) {
				poseStack.m_85836_();
				try {
					// Side 0 is the unrotated quad at y = -100. Sides 1 to 3 turn it 90, -90 and
					// 180 degrees about one axis, and sides 4 and 5 turn it ±90 degrees about
					// another.
					if (side == 1)
						poseStack.m_252781_(Axis.f_252529_.m_252977_(90));
					if (side == 2)
						poseStack.m_252781_(Axis.f_252529_.m_252977_(-90));
					if (side == 3)
						poseStack.m_252781_(Axis.f_252529_.m_252977_(180));
					if (side == 4)
						poseStack.m_252781_(Axis.f_252403_.m_252977_(90));
					if (side == 5)
						poseStack.m_252781_(Axis.f_252403_.m_252977_(-90));
					Matrix4f matrix = poseStack.m_85850_().m_252922_();
					builder.m_166779_(VertexFormat.Mode.QUADS,
							DefaultVertexFormat.f_85817_);
					builder.m_252986_(matrix, -100.0F, -100.0F, -100.0F)
							.m_7421_(0.0F, 0.0F).m_5752_();
					builder.m_252986_(matrix, -100.0F, -100.0F, 100.0F)
							.m_7421_(0.0F, 1.0F).m_5752_();
					builder.m_252986_(matrix, 100.0F, -100.0F, 100.0F)
							.m_7421_(1.0F, 1.0F).m_5752_();
					builder.m_252986_(matrix, 100.0F, -100.0F, -100.0F)
							.m_7421_(1.0F, 0.0F).m_5752_();
					tesselator.m_85914_();
				} finally {
					// Popping in finally keeps the pose stack balanced if a face throws, so one
					// face's rotation never carries into the next face or the caller.
					poseStack.m_85849_();
				}
			}
			CosmosSky.draw(poseStack, ticks + partialTick);
		} finally {
			// This resets the defaults even when drawing fails, so later rendering does not
			// inherit the sky's colour, blend, cull or depth settings.
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableBlend();
			RenderSystem.enableCull();
			RenderSystem.depthMask(true);
			RenderSystem.depthFunc(GL11.GL_LEQUAL);
			RenderSystem.enableDepthTest();
		}
		return true;
	}
}
