/*
 * Wraps a MultiBufferSource so that a model drawn through it becomes a translucent white
 * afterimage. The first render type requested decides which geometry is kept. It is redirected to
 * a buffer for DodgeAfterimageRenderType.whiteSilhouette of one texture, wrapped in
 * FadingVertexConsumer, which forces colour to white and scales alpha. Every other render type
 * gets a DiscardingVertexConsumer that drops its vertices. The accepted type is never reset, so it
 * stays fixed for the life of the object.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class DodgeAfterimageBufferSource implements MultiBufferSource {
    private static final ResourceLocation WHITE_SILHOUETTE = new ResourceLocation(
            "noeabosses",
            "textures/entity/dodge_white_silhouette.png"
    );

    private final MultiBufferSource delegate;
    private final float alpha;
    /**
     * Both fields stay null until the first request, then never change.
     */
    private RenderType acceptedType;
    private VertexConsumer acceptedBuffer;

    public DodgeAfterimageBufferSource(MultiBufferSource delegate, float alpha) {
        this.delegate = delegate;
        // Clamped to 0..1, so the scaled vertex alpha never exceeds the source alpha.
        this.alpha = Math.max(0.0F, Math.min(1.0F, alpha));
    }

    // Only the first requested render type is drawn, as a faded white silhouette; all others are discarded
    @Override
    public VertexConsumer m_6299_(RenderType requestedType) {
        // The delegate is asked once, for the silhouette type and never for the requested type.
        // Later requests equal to the accepted type reuse that buffer, while each other type gets
        // a new discarding consumer on every call.
        if (acceptedType == null) {
            acceptedType = requestedType;
            acceptedBuffer = new FadingVertexConsumer(
                    delegate.m_6299_(DodgeAfterimageRenderType.whiteSilhouette(WHITE_SILHOUETTE)),
                    alpha
            );
        }
        return acceptedType.equals(requestedType) ? acceptedBuffer : new DiscardingVertexConsumer();
    }

    /**
     * Forwards every call unchanged except the two that take red, green, blue and alpha. Builder
     * calls return this wrapper rather than the delegate's result, so chained calls keep passing
     * through it.
     */
    private static final class FadingVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final float alpha;

        private FadingVertexConsumer(VertexConsumer delegate, float alpha) {
            this.delegate = delegate;
            this.alpha = alpha;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int sourceAlpha) {
            // Colour channels become 255, and alpha becomes round(sourceAlpha * alpha) clamped to
            // 0..255. Source alpha 200 at alpha 0.4 gives 80; at alpha 1 the source alpha passes
            // through.
            delegate.m_6122_(
                    255,
                    255,
                    255,
                    Math.max(0, Math.min(
                            255,
                            Math.round((float) sourceAlpha * alpha)
                    ))
            );
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_7404_(int red, int green, int blue, int sourceAlpha) {
            // Same white-and-faded rule as m_6122_, so both paths yield identical colour.
            delegate.m_7404_(
                    255,
                    255,
                    255,
                    Math.max(0, Math.min(
                            255,
                            Math.round((float) sourceAlpha * alpha)
                    ))
            );
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }

    /**
     * Accepts every call and keeps nothing, so vertices for a rejected render type never reach the
     * delegate.
     */
    private static final class DiscardingVertexConsumer implements VertexConsumer {
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
        }

        @Override
        public void m_141991_() {
        }
    }
}
