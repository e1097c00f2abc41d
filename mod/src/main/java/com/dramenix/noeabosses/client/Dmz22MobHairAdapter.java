/*
 * Draws dragonminez-style hair on a player, keeping a resolver, resolved style and physics state
 * per player between frames. render resolves the style, feeds the poses into the physics state,
 * optionally steps the simulation, then emits the mesh through one shared builder. Physics
 * advances only in perspective passes with a known base pose and nonzero substeps; otherwise the
 * mesh is drawn from the last simulated state.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.client.render.hair.HairEntityState;
import com.dragonminez.client.render.hair.HairMeshBuilder;
import com.dragonminez.client.render.hair.HairStyleResolver;
import com.dragonminez.client.render.layer.DMZHairLayer;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Renders DMZ hair for a player with cached per-player style and physics state. */
final class Dmz22MobHairAdapter {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/races/hair.png");
    private static final HairMeshBuilder MESH = new HairMeshBuilder();
    /**
     * Weak keys let an entry disappear once nothing else references the player. clear() drops
     * every cached state, resetting hair physics for all players.
     */
    private static final Map<AbstractClientPlayer, State> STATES = new WeakHashMap<>();

    private static final class State {
        private final HairStyleResolver resolver = new HairStyleResolver();
        private final HairStyleResolver.Resolved resolved = new HairStyleResolver.Resolved();
        private final HairEntityState physics = new HairEntityState();
    }

    static boolean render(PoseStack poses, MultiBufferSource buffers, AbstractClientPlayer entity,
                          StatsData stats, float partialTick, int packedLight) {
        // Reusing the same Resolved object each frame means resolve fills the cached instance
        // rather than allocating a new one.
        State cached = STATES.computeIfAbsent(entity, ignored -> new State());
        HairStyleResolver.Resolved resolved = cached.resolver.resolve(entity, stats, cached.resolved);
        // Returning false when both the source and destination styles are empty tells the caller
        // that no hair was drawn.
        if (resolved.from.isEmpty() && resolved.to.isEmpty()) {
            return false;
        }

        HairEntityState state = cached.physics;
        state.updatePoses(resolved.from, resolved.to, resolved.factor, resolved.fromSlot, resolved.toSlot);
        // The state is stamped with the current time on every render, even when the simulation
        // below is skipped.
        state.touch(Util.m_137550_());
        Matrix4f basePose = FusionMobRenderEvents.hairBasePose(entity);
        int substeps = physicsSubsteps(entity);
        boolean advance = basePose != null && substeps > 0 && isPerspectivePass();
        if (advance) {
            Vec3 previous = entity.m_20318_(partialTick);
            Matrix4f anchor = relativeAnchor(basePose, poses.m_85850_().m_252922_());
            state.simulate(anchor, previous.f_82479_, previous.f_82480_, previous.f_82481_,
                    Util.m_137569_(), resolved.kiChargeProgress,
                    resolved.auraIntensity, substeps);
        }

        // When the entity flag is set, hair is drawn at 15% opacity with the translucent render
        // type; otherwise the opaque cutout type is used.
        float opacity = entity.m_5833_() ? 0.15F : 1.0F;
        RenderType type = opacity < 1.0F ? RenderType.m_110473_(TEXTURE)
                : RenderType.m_110458_(TEXTURE);
        MESH.emit(buffers.m_6299_(type), poses.m_85850_().m_252922_(), poses.m_85850_().m_252943_(), state, advance,
                rgb(resolved.rgbFrom), rgb(resolved.rgbTo), resolved.forceColorFrom, resolved.forceColorTo,
                packedLight, OverlayTexture.f_118083_, opacity,
                DMZHairLayer.wantsPixelDetail(entity), null, null, null);
        return true;
    }

    /**
     * Returns the inverse of the hair base pose multiplied by the current head pose, which
     * expresses the head in the hair base's local frame. A copy is inverted, so neither argument
     * is modified.
     */
    static Matrix4f relativeAnchor(Matrix4f hairBase, Matrix4f skinLocalHead) {
        return new Matrix4f(hairBase).invert().mul(skinLocalHead);
    }

    private static int rgb(float[] color) {
        // Packs the clamped channels as 0xRRGGBB. For example, {1.0, 0.5, 0.0} becomes 255, 128
        // (127.5 rounded) and 0, which is 0xFF8000.
        return (channel(color[0]) << 16) | (channel(color[1]) << 8) | channel(color[2]);
    }

    private static int channel(float value) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }

    /** Picks hair physics substeps from the quality setting and the squared distance to the camera. */
    private static int physicsSubsteps(AbstractClientPlayer entity) {
        String quality = ConfigManager.getUserConfig().getHairPhysicsQuality();
        Entity camera = Minecraft.m_91087_().m_91288_();
        // The distance is squared, so 2304 is 48 blocks and 576 is 24 blocks. With no camera
        // entity the distance counts as 0, giving full quality.
        double distance = camera == null ? 0.0 : entity.m_20280_(camera);
        if ("OFF".equals(quality) || distance > 2_304.0) {
            return 0;
        }
        // LOW quality, or a distance between 24 and 48 blocks, gives one substep. Otherwise there
        // are four.
        if ("LOW".equals(quality) || distance > 576.0) {
            return 1;
        }
        return 4;
    }

    private static boolean isPerspectivePass() {
        var projection = RenderSystem.getProjectionMatrix();
        // A perspective projection has a nonzero m23 and a zero m33; orthographic passes such as
        // GUI rendering fail this test, so hair physics is not stepped there.
        return projection.m23() != 0.0F && projection.m33() == 0.0F;
    }

    static void clear() {
        STATES.clear();
    }

    private Dmz22MobHairAdapter() { }
}
