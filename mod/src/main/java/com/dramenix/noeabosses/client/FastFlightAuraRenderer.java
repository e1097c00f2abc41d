/*
 * Holds the pieces of a camera-facing fast-flight aura: three texture frames, a function
 * projecting a world direction onto the camera's screen plane, a color brightener and a
 * single-vertex writer. The living-render event handler passes the entity, pose stack and buffer
 * source on to renderAttached.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/** Camera-facing aura renderer for fast flight; attached rendering is currently a no-op. */
public final class FastFlightAuraRenderer {
    private static final float LEGACY_SPRITE_SCALE = 0;
    /**
     * Frame locations are built once, when the class loads.
     */
    private static final ResourceLocation[] FRAMES = {
            texture("dash_aura_1.png"), texture("dash_aura_2.png"), texture("dash_aura_3.png")
    };

    private FastFlightAuraRenderer() {}

    @SubscribeEvent
    public static void render(RenderLivingEvent.Post<?, ?> event) {
        renderAttached(event.getEntity(), event.getPoseStack(), event.getMultiBufferSource());
    }

    public static void renderAttached(LivingEntity entity, PoseStack poseStack, MultiBufferSource buffers) {}

    /** Returns the angle of the direction projected onto the camera's screen plane, in degrees. */
    private static float projectedAngle(Vec3 world, Camera camera) {
        // Directions with world.m_82556_() below 1e-5 give angle 0 instead of being normalized.
        if (world.m_82556_() < 1.0e-5) return 0;
        Vec3 normal = world.m_82541_();
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        // screenX is the negated dot product with left and screenY the dot product with up; for
        // unit vectors, a direction equal to up gives (0, 1) and 90 degrees, and one equal to left
        // gives (-1, 0) and 180 degrees.
        double screenX = -(normal.f_82479_ * left.x() + normal.f_82480_ * left.y() + normal.f_82481_ * left.z());
        double screenY = normal.f_82479_ * up.x() + normal.f_82480_ * up.y() + normal.f_82481_ * up.z();
        // A direction close to the view axis projects to a short vector; below a squared length of
        // 0.015 (about 0.12 long) the angle would swing wildly, so 0 is returned.
        if (screenX * screenX + screenY * screenY < 0.015D) return 0;
        return (float) Math.toDegrees(Math.atan2(screenY, screenX));
    }

    private static float brighten(float channel) {
        // Clamps to [0, 1] and takes the square root, so 0.25 becomes 0.5 before it is passed with
        // 0.42 and 1 to Mth.m_14179_.
        float lift = (float) Math.sqrt(Mth.m_14036_(channel, 0, 1));
        return Mth.m_14179_(0.42F, lift, 1);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, float[] color, float alpha) {
        // Chains one complete vertex: x, y, z with pose.m_252922_(), the color with the given
        // alpha, u and v, OverlayTexture.f_118083_, light 15728880, and normal (0, 0, 1) with
        // pose.m_252943_(), then ends it.
        consumer.m_252986_(pose.m_252922_(), x, y, z).m_85950_(color[0], color[1], color[2], alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
    }

    private static ResourceLocation texture(String name) {
        // For example "dash_aura_1.png" becomes noeabosses:textures/entity/flight/dash_aura_1.png.
        return ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/entity/flight/" + name);
    }
}
