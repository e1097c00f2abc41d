/*
 * Draws the destruction of a celestial body in two phases split at the kind's collapse tick.
 * Before that tick, the intact body shrinks or trembles under a growing glow with seeded hotspots.
 * After it, there is a fading blast glow, a white flash and tilted shock rings, followed by gas
 * arms, star jets or tumbling shards depending on the style. sky draws into a static buffer source
 * through SkyBuffers and flushes that buffer itself, while render draws into whatever buffers the
 * caller passes. All randomness is seeded from the event, so the same points reappear every frame.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CelestialDestructionPacket;
import com.dramenix.noeabosses.CelestialDestructionStyle;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

public final class CelestialDestructionVisual {
    /**
     * Shared by every sky call; each call queues its geometry here and flushes it before
     * returning.
     */
    private static final MultiBufferSource.BufferSource SKY_BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(65536));

    private CelestialDestructionVisual() {
    }

    static final class SkyBuffers implements MultiBufferSource {
        final MultiBufferSource source;

        SkyBuffers(MultiBufferSource source) {
            this.source = source;
        }

        /**
         * PLASMA requests get SKY_PLASMA, and every other render type falls back to SKY_DUST.
         */
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return source.m_6299_(type == BlackHoleRenderType.PLASMA
                    ? BlackHoleRenderType.SKY_PLASMA : BlackHoleRenderType.SKY_DUST);
        }
    }

    /**
     * age is counted in ticks with the partial tick added, so motion stays smooth between ticks;
     * radius is the size the body takes up in the sky.
     */
    public static void sky(PoseStack pose, CelestialDestructionPacket event, float radius, float partial) {
        float age = event.age() + partial;
        int collapse = CelestialDestructionStyle.collapseTicks(event.kind());
        MultiBufferSource.BufferSource buffer = SKY_BUFFERS;
        SkyBuffers sky = new SkyBuffers(buffer);
        if (age < collapse) {
            // t runs from 0 to 1 over the collapse, and the t^5 term keeps the shrinkage tiny
            // until late: t=0.5 shrinks the body by 1.25%, t=1 by 40%.
            float t = age / collapse;
            CelestialVisual.sky(pose, event.id(), event.seed(), event.kind(), event.palette(),
                    radius * (1f - 0.4f * (float) Math.pow(t, 5)), age);
            CosmicMesh.glow(pose, sky, radius * (1.1f + t * 0.5f),
                    CelestialDestructionStyle.of(event.id(), event.kind(), event.palette()).core, t * t * 0.5f);
        } else {
            // Dividing by event.radius() makes render's event.radius() * scale come out equal to
            // the sky radius.
            render(pose, sky, event, age, radius / event.radius(), new Vec3(0, 0, -1), true);
        }
        buffer.m_109911_();
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, CelestialDestructionPacket event,
                              float age, float scale, Vec3 eye, boolean distant) {
        CelestialDestructionStyle style = CelestialDestructionStyle.of(event.id(), event.kind(), event.palette());
        int collapse = CelestialDestructionStyle.collapseTicks(event.kind());
        float radius = event.radius() * scale;
        // Seconds since collapse at 20 ticks per second; it is negative while the body is still
        // collapsing.
        float t = (age - collapse) / 20f;
        // Stars take their colour from the palette instead of the style's fixed core colour.
        int core = style == CelestialDestructionStyle.STAR
                ? CelestialVisual.starColor(event.palette()) : style.core;
        if (t < 0) {
            // Clamped at 0 so no negative glow appears. Stars shrink as in sky, while other bodies
            // pulse by up to 3.5%, with the pulse growing as progress rises.
            float progress = Math.max(0f, age / collapse);
            float size = style == CelestialDestructionStyle.STAR
                    ? 1f - 0.4f * (float) Math.pow(progress, 5)
                    : 1f + 0.035f * (float) Math.sin(age * 0.5) * progress;
            CelestialVisual.render(pose, buffers, event.id(), event.seed(), event.kind(), event.palette(),
                    radius * size, age, distant ? 24 : 40, new Vec3(-0.4, 0.3, -1), eye);
            CosmicMesh.glow(pose, buffers, radius * (1.1f + progress * 0.5f), core, progress * progress * 0.7f);
            if (progress > 0.3) {
                // Reseeded every frame from the event, so the hotspot directions stay put instead
                // of jumping.
                Random random = new Random(event.seed());
                for (int i = 0; i < (distant ? 8 : 20); i++) {
                    Vec3 point = direction(random);
                    pose.m_85836_();
                    pose.m_85837_(point.f_82479_ * radius * size,
                            point.f_82480_ * radius * size,
                            point.f_82481_ * radius * size);
                    CosmicMesh.glow(pose, buffers, radius * (0.04f + progress * 0.1f), core, progress * 0.9f);
                    pose.m_85849_();
                }
            }
            return;
        }
        float duration = (CelestialDestructionStyle.lifetime(event.kind()) - collapse) / 20f;
        // fade falls from 1 at collapse to 0 at the end of the lifetime and stays at 0 after that.
        // blast rises towards 1; for example, t=1 gives 1-e^-0.9 ≈ 0.59.
        float fade = (float) Math.pow(Math.max(0f, 1f - t / duration), 1.35);
        float blast = (float) (1.0 - Math.exp(-t * 0.9));
        CosmicMesh.glow(pose, buffers, radius * (0.35f + blast * (style == CelestialDestructionStyle.STAR ? 3.8f : 2.0f)),
                core, fade * (float) Math.exp(-t * 0.1) * 0.8f);
        // The white flash lasts only two seconds, and its alpha e^-2t is already about 0.14 at
        // t=1.
        if (t < 2.0f) {
            CosmicMesh.glow(pose, buffers, radius * (0.6f + blast * 2.2f), 0xFFFFFF, (float) Math.exp(-t * 2f));
        }
        // Both rings share this tilted pose, and the star's second ring turns a further 37° on top
        // of it.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252529_.m_252977_(62f));
        pose.m_252781_(Axis.f_252403_.m_252977_(24f));
        CosmicMesh.ring(pose, buffers,
                radius * (1f + Math.min(t, 24f) * (style == CelestialDestructionStyle.STAR ? 1.4f : 0.6f)),
                radius * (0.12f + t * 0.025f), core, fade * 0.9f);
        if (style == CelestialDestructionStyle.STAR) {
            pose.m_252781_(Axis.f_252403_.m_252977_(37f));
            CosmicMesh.ring(pose, buffers, radius * (1f + t * 0.8f), radius * 0.17f, 0xA9D9FF, fade * 0.6f);
        }
        pose.m_85849_();
        // Gas and star styles replace the shard field with their own effects and skip the rest.
        if (style == CelestialDestructionStyle.GAS) {
            gas(pose, buffers, event.seed(), radius, t, fade);
            return;
        }
        if (style == CelestialDestructionStyle.STAR) {
            jets(pose, buffers, radius, t, fade, core);
            return;
        }
        // Same seed as above, so each shard keeps its direction, speed and size every frame. Each
        // shard draws three gaussians and then two floats, and this order must hold or every later
        // shard changes.
        Random random = new Random(event.seed());
        int count = distant ? 22 : 60;
        for (int i = 0; i < count; i++) {
            Vec3 point = direction(random);
            float speed = 0.16f + random.nextFloat() * 0.55f;
            float extent = radius * (0.55f + t * speed);
            float size = radius * (0.035f + random.nextFloat() * 0.085f) * fade;
            // Even-indexed shards of ringed bodies move onto a flattened ring, stepping 2.399 rad
            // per index, 1.6x further out and smaller. Their random draws above are still
            // consumed, so the odd shards are unaffected.
            if (style == CelestialDestructionStyle.RINGED && i % 2 == 0) {
                double angle = i * 2.399;
                point = new Vec3(Math.cos(angle), Math.sin(angle) * 0.18, Math.sin(angle));
                extent *= 1.6f;
                size *= 0.55f;
            }
            pose.m_85836_();
            pose.m_85837_(point.f_82479_ * extent, point.f_82480_ * extent,
                    point.f_82481_ * extent);
            boolean ice = style == CelestialDestructionStyle.ICE;
            int fragment = ice ? 0xBDEEFF : style == CelestialDestructionStyle.MOON ? 0xA6A3A0
                    : style == CelestialDestructionStyle.VOLCANIC ? 0x402728 : 0x685446;
            if (style == CelestialDestructionStyle.LIVING || style == CelestialDestructionStyle.MOON) {
                CosmicMesh.glow(pose, buffers, size * (3f + t * 0.1f), style.dust, fade * 0.14f);
            } else {
                CosmicMesh.glow(pose, buffers, size * 2.7f, core, fade * 0.35f);
            }
            // The angles grow with t, so each shard tumbles at its own index-based rate.
            pose.m_252781_(Axis.f_252436_.m_252977_(i * 71 + t * 30f));
            pose.m_252781_(Axis.f_252403_.m_252977_(i * 29 + t * 17f));
            CosmicMesh.shard(pose, buffers, size, fragment, ice || style == CelestialDestructionStyle.ASTRAL);
            if (style == CelestialDestructionStyle.VOLCANIC) {
                // The second volcanic shard is drawn after a non-uniform scale in the same pose,
                // so it is stretched along y over the first.
                pose.m_85841_(0.7f, 1.1f, 0.7f);
                CosmicMesh.shard(pose, buffers, size, 0xFF7920, true);
            }
            pose.m_85849_();
        }
    }

    /**
     * Draws five spiral arms of 14 faint puffs each. The arms start 1.256 rad apart, which spans a
     * full turn, and each puff twists 0.16 rad further and sits further out. The pattern turns
     * slowly and spreads with t, and even and odd arms alternate between two colours.
     */
    private static void gas(PoseStack pose, MultiBufferSource buffers, long seed, float radius, float t, float fade) {
        for (int arm = 0; arm < 5; arm++) {
            for (int i = 0; i < 14; i++) {
                double angle = arm * 1.256 + i * 0.16 + t * 0.045;
                double extent = radius * (0.6 + i * 0.1 + t * (0.12 + i * 0.018));
                pose.m_85836_();
                pose.m_85837_(Math.cos(angle) * extent, Math.sin(i * 0.5 + arm) * radius * (0.3 + t * 0.035),
                        Math.sin(angle) * extent);
                CosmicMesh.glow(pose, buffers, radius * (0.22f + i * 0.035f + t * 0.025f),
                        arm % 2 == 0 ? 0xF6BD7C : 0xC792D8, fade * 0.095f);
                pose.m_85849_();
            }
        }
    }

    /**
     * Draws two opposite columns of 18 glows along y, tilted 25°, which stretch by 22% per second.
     * The five innermost glows are white, and alpha falls from 0.4 to about 0.06 along each
     * column. The final central glow is drawn outside the tilt.
     */
    private static void jets(PoseStack pose, MultiBufferSource buffers, float radius, float t, float fade, int core) {
        pose.m_85836_();
        pose.m_252781_(Axis.f_252403_.m_252977_(25f));
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < 18; i++) {
                pose.m_85836_();
                pose.m_85837_(Math.sin(i * 0.7) * radius * 0.04,
                        side * radius * (0.2 + i * 0.18) * (1.0 + t * 0.22), 0.0);
                CosmicMesh.glow(pose, buffers, radius * (0.28f + i * 0.014f),
                        i < 5 ? 0xFFFFFF : core, fade * (1f - i / 20f) * 0.4f);
                pose.m_85849_();
            }
        }
        pose.m_85849_();
        CosmicMesh.glow(pose, buffers, radius * 0.22f, 0xC0E6FF, fade);
    }

    /**
     * Normalising three Gaussian samples gives directions spread evenly over the sphere.
     */
    private static Vec3 direction(Random random) {
        return new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).m_82541_();
    }
}
