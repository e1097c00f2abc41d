// Stand-in for Minecraft's DimensionSpecialEffects: a dimension's sky, cloud and fog settings; its sky and cloud hooks draw nothing
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public abstract class DimensionSpecialEffects {
    /**
     * Starts empty here; the game's map already holds the overworld, nether and end effects, so
     * here every key falls back to the overworld unless added.
     */
    public static final Map<ResourceLocation, DimensionSpecialEffects> f_108857_ = new HashMap<>();
    private static final DimensionSpecialEffects OVERWORLD = new OverworldEffects();

    /**
     * Kept without getters here; the game's class exposes cloud height, ground, sky type and
     * ambient-light flags for the renderer.
     */
    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
            boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    public static DimensionSpecialEffects forLocation(ResourceLocation effectsLocation) {
        return f_108857_.getOrDefault(effectsLocation, OVERWORLD);
    }

    public boolean m_108884_() {
        return this.forceBrightLightmap;
    }

    public abstract Vec3 m_5927_(Vec3 fogColor, float brightness);

    public abstract boolean m_5781_(int x, int y);

    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, double camX,
            double camY, double camZ, Matrix4f projectionMatrix) {
        return false;
    }

    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, Camera camera,
            Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        return false;
    }

    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockLightRedFlicker,
            float skyLight, int pixelX, int pixelY, Vector3f colors) {
    }

    public enum SkyType {
        NONE, NORMAL, END
    }

    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() {
            super(192.0F, true, SkyType.NORMAL, false, false);
        }

        @Override
        public Vec3 m_5927_(Vec3 fogColor, float brightness) {
            return fogColor.m_82542_(brightness * 0.94F + 0.06F, brightness * 0.94F + 0.06F, brightness * 0.91F + 0.09F);
        }

        @Override
        public boolean m_5781_(int x, int y) {
            return false;
        }
    }

    public static class EndEffects extends DimensionSpecialEffects {
        public EndEffects() {
            super(Float.NaN, false, SkyType.END, true, false);
        }

        @Override
        public Vec3 m_5927_(Vec3 fogColor, float brightness) {
            return fogColor.m_82490_(0.15F);
        }

        @Override
        public boolean m_5781_(int x, int y) {
            return false;
        }
    }
}
