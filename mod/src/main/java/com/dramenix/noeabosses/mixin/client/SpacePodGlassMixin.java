/*
 * Routes each GeckoLib quad of the Space Pod through PodGlassPass before any vertices are written.
 * Quads that PodGlassPass.shouldDefer picks are wrapped in a closure and queued, and they write
 * nothing at this point. Every other quad goes straight to the inherited writer with the buffer it
 * was given. A queued closure later writes into the buffer PodGlassPass.buffer returns for the
 * same texture, so it only has an effect when PodGlassPass runs its queue.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.PodGlassPass;
import com.dragonminez.client.init.entities.renderer.SpacePodRenderer;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;

import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Registers only the Space Pod windows for deferred translucent drawing. */
@Mixin(value = SpacePodRenderer.class, remap = false)
public abstract class SpacePodGlassMixin extends GeoEntityRenderer<SpacePodEntity> {

    /**
     * Present only because GeoEntityRenderer has no no-argument constructor; the code never builds
     * an instance of this class itself.
     */
    protected SpacePodGlassMixin(EntityRendererProvider.Context context,
            GeoModel<SpacePodEntity> model) {
        super(context, model);
    }

    @Override
    public void createVerticesOfQuad(GeoQuad quad, Matrix4f pose, Vector3f normal,
            VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) {
        // The same texture value serves as the deferral key here and as the buffer key inside the
        // queued call.
        ResourceLocation texture = m_5478_((SpacePodEntity) getAnimatable());
        if (PodGlassPass.shouldDefer(texture, quad)) {
            // Pose and normal are copied so the queued call uses their current values, even if the
            // passed objects change before the queue runs.
            Matrix4f capturedPose = new Matrix4f(pose);
            Vector3f capturedNormal = new Vector3f(normal);
            PodGlassPass.enqueue(() -> super.createVerticesOfQuad(quad, capturedPose,
                capturedNormal, PodGlassPass.buffer(texture), light, overlay, r, g, b, a));
            // Returning here skips the immediate write, so a deferred quad is drawn once and not
            // twice.
            return;
        }
        super.createVerticesOfQuad(quad, pose, normal, buffer, light, overlay, r, g, b, a);
    }
}
