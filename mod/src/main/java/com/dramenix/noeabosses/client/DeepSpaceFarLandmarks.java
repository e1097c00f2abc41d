/*
 * Draws distant deep-space landmarks on the client as scaled-down proxies while the player is in
 * the SPACE dimension. Landmark entries arrive through accept and are cleared by the end-of-tick
 * handler whenever the level is missing or is another dimension. Each render pass merges them with
 * planet, black hole and dragon ball entities found in the client level. It sorts the merged list
 * far to near and keeps it for frameBodies. It skips bodies that are destroyed, replaced by a
 * loaded entity, hidden behind a loaded planet or outside the frustum, and draws the rest at a
 * compressed distance along their true direction.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CanonicalSolarSystem;
import com.dramenix.noeabosses.CelestialDetailPolicy;
import com.dramenix.noeabosses.DeepSpaceLandmarksPacket;
import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dramenix.noeabosses.entity.SuperDragonBallEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds only static state and is registered on the client event bus, so onClientTick and render
 * are called by the event system rather than by other code here.
 */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class DeepSpaceFarLandmarks {
    /**
     * One shared batch reused by every frame; render queues all landmark geometry into it and
     * calls m_109911_ once after the loop.
     */
    private static final MultiBufferSource.BufferSource CELESTIAL_BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(65536));
    private static final ResourceLocation CELESTIAL_GLOW = ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/entity/deep_space/celestial_glow.png");
    /**
     * Replaced wholesale rather than mutated, and each list is immutable, so a reader on another
     * thread sees either the old or the new list, never a partial one; volatile makes the new
     * reference visible.
     */
    private static volatile List<DeepSpaceLandmarksPacket.Entry> entries = List.of();
    /**
     * Written only inside render, after merging and sorting; it also holds entries that were later
     * skipped for occlusion, destruction or culling.
     */
    private static List<DeepSpaceLandmarksPacket.Entry> frameBodies = List.of();

    /**
     * Returns the far-to-near list from the most recent render pass, or an empty list after
     * leaving the space dimension.
     */
    static List<DeepSpaceLandmarksPacket.Entry> frameBodies() {
        return frameBodies;
    }

    private DeepSpaceFarLandmarks() {}

    /**
     * True only when the body's nearest surface (camera distance minus radius) lies at or beyond
     * 78% of the far distance and a planet entry (type 0) with this id is present. Example: if
     * m_193772_ returns 12, far is max(72, 180) = 180, so the surface must be at least 140.4 away.
     */
    public static boolean ownsDistantBody(long id, Vec3 center, double radius) {
        Minecraft mc = Minecraft.m_91087_();
        double far = Math.max(72.0, mc.f_91066_.m_193772_() * 15.0);
        return mc.f_91063_.m_109153_().m_90583_().m_82554_(center) - radius >= far * 0.78
                && entries.stream().anyMatch(e -> e.type() == 0 && e.id() == id);
    }

    public static void accept(List<DeepSpaceLandmarksPacket.Entry> landmarks) {
        // List.copyOf detaches the stored list from the caller's list, so later changes by the
        // caller do not leak in; a null element makes it throw.
        entries = List.copyOf(landmarks);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, only in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Clearing both lists here means a later return to space starts with no stale landmarks
        // until new packets arrive.
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) {
            entries = List.of();
            frameBodies = List.of();
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // With a shader pack active the landmarks are drawn after the level, otherwise after entities.
        RenderLevelStageEvent.Stage stage = ShaderPackCompatibility.active()
                ? RenderLevelStageEvent.Stage.AFTER_LEVEL
                : RenderLevelStageEvent.Stage.AFTER_ENTITIES;
        // The stage check makes the body run once per frame, in whichever stage was chosen above.
        if (DeadSpaceVisibility.hidden() || event.getStage() != stage) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) return;
        Vec3 camera = event.getCamera().m_90583_();
        // Same far distance rule as ownsDistantBody, so both agree on where the distant zone
        // begins.
        double farPlane = Math.max(72.0, minecraft.f_91066_.m_193772_() * 15.0);

        MultiBufferSource.BufferSource batch = CELESTIAL_BUFFERS;
        MultiBufferSource buffers = DeadSpaceVisibility.fade(batch);
        // Under a shader pack, black hole plasma is redirected to its world-stage render type.
        MultiBufferSource blackHoleBuffers = ShaderPackCompatibility.active()
                ? DeadSpaceVisibility.fade(type -> batch.m_6299_(type == BlackHoleRenderType.PLASMA
                    ? BlackHoleRenderType.WORLD_PLASMA : type))
                : buffers;
        // Returns before the shader color is touched, so there is nothing to restore when no pose
        // is available.
        PoseStack poseStack = CelestialSkyPass.worldPose(event);
        if (poseStack == null) return;
        float partialTick = event.getPartialTick();
        // Scans the level once per frame; the results drive replacement, occlusion and skipping
        // below.
        LoadedLandmarks loaded = collectLoadedLandmarks(minecraft);
        // Cloned because the returned array is overwritten by the next setShaderColor call; the
        // copy is what the finally block restores.
        float[] previousShaderColor = RenderSystem.getShaderColor().clone();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        try {
            List<DeepSpaceLandmarksPacket.Entry> orderedEntries = new ArrayList<>(entries);
            orderedEntries.removeIf(candidate -> candidate.type() == 0
                    && loaded.planetIds().contains(candidate.id()));
            // Loaded planet entities replace their packet entries.
            for (LoadedPlanet body : loaded.planetBodies()) orderedEntries.add(body.entry());
            // A packet black hole lying within the 16.0 threshold of any loaded black hole is
            // treated as the same one and removed, then every loaded black hole is added back at
            // its entity position.
            orderedEntries.removeIf(candidate -> candidate.type() == 1
                    && loaded.blackHolePositions().stream().anyMatch(point -> point.m_82531_(
                    candidate.x(), candidate.y(), candidate.z()) < 16.0));
            for (Vec3 p : loaded.blackHolePositions()) {
                // Synthetic entry with id 0; its seed comes from the same BlackHoleVisual.seed(x,
                // z) call that is used when drawing, so it matches the seed the packet entry would
                // produce at that spot.
                orderedEntries.add(new DeepSpaceLandmarksPacket.Entry((byte) 1, 0L,
                        BlackHoleVisual.seed(p.f_82479_, p.f_82481_), p.f_82479_, p.f_82480_, p.f_82481_, 0, 0, 0));
            }
            // Draw from farthest to nearest.
            orderedEntries.sort(Comparator.comparingDouble(
                    (DeepSpaceLandmarksPacket.Entry candidate) -> camera.m_82531_(
                            candidate.x(), candidate.y(), candidate.z())).reversed());
            // Snapshot taken after merging and sorting but before any skipping, so it lists every
            // candidate of this frame.
            frameBodies = List.copyOf(orderedEntries);
            for (DeepSpaceLandmarksPacket.Entry entry : orderedEntries) {
                if (entry.type() == 0 && CelestialDestructionClient.owns(entry.id())
                        || hasLoadedEntity(loaded, entry, camera, farPlane)) continue;

                // Only the displayed distance is projected into a bounded shell around the camera;
                // the direction to the body is kept.
                Vec3 actualDelta = new Vec3(entry.x() - camera.f_82479_,
                        entry.y() + (entry.type() == 0 ? Math.min(48F, visualRadius(entry.bodyKind(), entry.palette())) : 0F)
                                - camera.f_82480_,
                        entry.z() - camera.f_82481_);
                double actualDistance = actualDelta.m_82553_();
                if (actualDistance < 0.01) continue;
                // Skip bodies hidden behind a loaded planet.
                if (isOccludedByLoadedPlanet(camera, actualDelta, actualDistance, loaded, entry)) continue;
                // Example with farPlane 180: a body 100 away stays at 100 with scale 1; a body
                // 1904.4 away is shown at about 146.5, giving a scale near 0.077.
                double displayedDistance = projectedDistance(actualDistance, farPlane);
                double projectionScale = displayedDistance / actualDistance;
                Vec3 display = camera.m_82549_(actualDelta.m_82490_(projectionScale));
                // Box half-size for frustum culling, taken at the displayed position and scaled
                // like the drawn body.
                double proxyRadius = proxyRadius(entry, projectionScale);
                if (!event.getFrustum().m_113029_(new AABB(
                        display.f_82479_ - proxyRadius, display.f_82480_ - proxyRadius, display.f_82481_ - proxyRadius,
                        display.f_82479_ + proxyRadius, display.f_82480_ + proxyRadius, display.f_82481_ + proxyRadius))) continue;
                poseStack.m_85836_();
                poseStack.m_85837_(display.f_82479_ - camera.f_82479_, display.f_82480_ - camera.f_82480_, display.f_82481_ - camera.f_82481_);
                // The time argument is the level's m_46467_ value plus the partial tick, giving
                // smooth animation between ticks.
                if (entry.type() == 0) renderPlanet(entry, poseStack, buffers, projectionScale,
                        minecraft.f_91073_.m_46467_() + partialTick);
                else if (entry.type() == 1) {
                    // Black holes use the fade-wrapped buffers that may redirect plasma to its
                    // world-stage type when a shader pack is active.
                    BlackHoleVisual.render(poseStack, blackHoleBuffers,
                            (float) (DeepSpaceBlackHoleEntity.visualRadius() * projectionScale),
                            minecraft.f_91073_.m_46467_() + partialTick,
                            BlackHoleVisual.seed(entry.x(), entry.z()), actualDistance);
                }
                else if (entry.type() == 2) SuperDragonBallVisual.render(poseStack, buffers,
                        entry.star(), (float) (68 * projectionScale),
                        minecraft.f_91073_.m_46467_() + partialTick,
                        camera.m_82546_(new Vec3(entry.x(), entry.y(), entry.z())), 32);
                else if (entry.type() == 3) renderAsteroid(entry, poseStack, buffers, projectionScale,
                        minecraft.f_91073_.m_46467_() + partialTick);
                // Each entry's offset is pushed and popped, so the pose is unchanged between
                // entries.
                poseStack.m_85849_();
            }
            // Reached only after every entry has been queued; the finally block still restores the
            // shader color if any drawing call throws.
            batch.m_109911_();
        } finally {
            // Restore the shader color that was set before this pass.
            RenderSystem.setShaderColor(previousShaderColor[0], previousShaderColor[1],
                    previousShaderColor[2], previousShaderColor[3]);
        }
    }

    /**
     * Distances up to 58% of the far plane are kept as is; beyond that they approach the near
     * shell plus 37% of the far plane exponentially, so the result never exceeds 95% of farPlane.
     * The 1800 constant sets how quickly that limit is approached.
     */
    static double projectedDistance(double actualDistance, double farPlane) {
        double nearShell = farPlane * 0.58;
        if (actualDistance <= nearShell) return actualDistance;
        double depth = 1.0 - Math.exp(-(actualDistance - nearShell) / 1_800.0);
        return nearShell + farPlane * 0.37 * depth;
    }

    private static void renderPlanet(DeepSpaceLandmarksPacket.Entry entry, PoseStack poseStack,
                                     MultiBufferSource buffers, double projectionScale, float age) {
        // Drawn radius shrinks with the projection, but pixel coverage below is computed from the
        // unprojected radius and the true camera distance.
        float radius = visualRadius(entry.bodyKind(), entry.palette()) * (float) projectionScale;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 center = new Vec3(entry.x(), entry.y(), entry.z());
        // Measured to the real center, not the display point, so the level of detail follows the
        // body's true apparent size.
        double distance = mc.f_91063_.m_109153_().m_90583_().m_82554_(center);
        double pixels = CelestialDetailPolicy.pixels(visualRadius(entry.bodyKind(), entry.palette()),
                distance, mc.m_91268_().m_85442_(), mc.f_91066_.m_231837_().m_231551_());
        // Stars are scaled relative to the nearest star; other bodies by distance only.
        double scale = entry.bodyKind() == DeepSpacePlanetEntity.STAR
                ? CelestialDetailPolicy.starScale(distance, nearestStarDistance(
                mc.f_91063_.m_109153_().m_90583_()), pixels)
                : CelestialDetailPolicy.distanceScale(distance, pixels);
        // Radius and pixel estimate are scaled together, so the segment count reflects the
        // adjusted size.
        radius *= scale;
        pixels *= scale;
        int detail = CelestialDetailPolicy.segments(pixels);
        if (detail == 0) {
            // Bodies too small for a mesh become a billboard sized to cover at least 1.5 estimated
            // pixels. Example: pixels 0.5 multiplies the radius by 3; pixels above 1.5 leave it
            // unchanged.
            float pointRadius = radius * (float) Math.max(1.0, 1.5 / Math.max(0.01, pixels));
            renderTintedBillboard(poseStack, buffers, mc, entry.bodyKind() == DeepSpacePlanetEntity.STAR ? CELESTIAL_GLOW
                            : ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/white_concrete.png"),
                    pointRadius, DeepSpaceSphereRenderer.Planet.tintFor(entry.id(), entry.bodyKind(), entry.palette()),
                    ShaderPackCompatibility.active() && entry.bodyKind() == DeepSpacePlanetEntity.STAR
                    ? SpaceOptics.twinkle(age / 20.0, (int) entry.id()) : 0.9F);
            return;
        }
        // Above 120 estimated pixels the sphere uses 64 segments regardless of what segments()
        // returned.
        CelestialVisual.render(poseStack, buffers, entry.id(), entry.seed(), entry.bodyKind(),
                entry.palette(), radius, age, pixels > 120.0 ? 64 : detail,
                lightAt(center), mc.f_91063_.m_109153_().m_90583_().m_82546_(center));
    }

    /**
     * Distance from the camera to the nearest star landmark, or {@code Double.MAX_VALUE} if there is none.
     */
    static double nearestStarDistance(Vec3 camera) {
        // Only packet entries are scanned; a star known only as a loaded entity is not counted.
        return entries.stream().filter(b -> b.type() == 0 && b.bodyKind() == DeepSpacePlanetEntity.STAR).mapToDouble(b ->
                camera.m_82554_(new Vec3(b.x(), b.y(), b.z()))).min().orElse(Double.MAX_VALUE);
    }

    /**
     * Returns the unit direction from position toward the nearest star, searching packet star
     * entries first and then CanonicalSolarSystem bodies of kind 4. A star within squared distance
     * 1 of the position is ignored, and with no candidate a fixed fallback vector is returned.
     */
    static Vec3 lightAt(Vec3 position) {
        Vec3 closest = null;
        double best = Double.MAX_VALUE;
        for (DeepSpaceLandmarksPacket.Entry body : entries) {
            if (body.type() == 0 && body.bodyKind() == DeepSpacePlanetEntity.STAR) {
                Vec3 p = new Vec3(body.x(), body.y(), body.z());
                double d = p.m_82557_(position);
                // Squared distances are compared, which orders candidates the same way as true
                // distances.
                if (d > 1D && d < best) { best = d; closest = p; }
            }
        }
        for (CanonicalSolarSystem.Body body : CanonicalSolarSystem.bodies()) {
            if (body.kind() == 4) {
                Vec3 p = new Vec3(body.x(), body.y(), body.z());
                double d = p.m_82557_(position);
                if (d > 1D && d < best) { best = d; closest = p; }
            }
        }
        return closest == null ? new Vec3(-0.5, 0.3, 0.8) : closest.m_82546_(position).m_82541_();
    }

    private static void renderAsteroid(DeepSpaceLandmarksPacket.Entry entry, PoseStack poseStack,
                                       MultiBufferSource buffers, double projectionScale, float age) {
        // The entry's star field serves as asteroid size, floored at 1 and with a minimum radius
        // of 0.16. Example: star 5 with scale 0.5 gives max(0.16, 0.25) = 0.25; star 0 is treated
        // as 1.
        float radius = (float) Math.max(0.16, Math.max(1, entry.star()) * 0.1 * projectionScale);
        // The spin grows by 0.35 per unit of age, offset by floorMod(seed, 360), which stays in
        // 0..359 even for negative seeds so asteroids start at different angles.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(age * 0.35F + Math.floorMod(entry.seed(), 360L)));
        // The middle scale factor is 0.82 of the other two.
        poseStack.m_85841_(radius, radius * 0.82F, radius);
        VertexConsumer sphere = buffers.m_6299_(DeadSpaceVisibility.cutout(buffers,
                DeepSpaceSphereRenderer.Planet.textureFor(entry.id(), 1)));
        DeepSpaceSphereRenderer.drawSphere(poseStack, sphere, 0xF000F0, 0x77706B, 1F, 7, 5);
    }

    /**
     * Builds a flat annulus of 20 quads around the origin in the XZ plane, running from radius
     * 1.22 (alpha 0.74) to 1.72 (alpha 0.38), so the outer edge is fainter.
     */
    private static void renderRing(PoseStack poseStack, MultiBufferSource buffers) {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(
                DeepSpaceSphereRenderer.Planet.ringTexture()));
        PoseStack.Pose pose = poseStack.m_85850_();
        int segments = 20;
        for (int segment = 0; segment < segments; segment++) {
            double a0 = Math.PI * 2D * segment / segments;
            double a1 = Math.PI * 2D * (segment + 1) / segments;
            ringVertex(consumer, pose, a0, 1.22F, 0F, 0.74F);
            ringVertex(consumer, pose, a1, 1.22F, 0F, 0.74F);
            ringVertex(consumer, pose, a1, 1.72F, 1F, 0.38F);
            ringVertex(consumer, pose, a0, 1.72F, 1F, 0.38F);
        }
    }

    private static void ringVertex(VertexConsumer consumer, PoseStack.Pose pose, double angle,
                                   float radius, float uvRadius, float alpha) {
        float x = (float) Math.cos(angle) * radius;
        float z = (float) Math.sin(angle) * radius;
        // Texture coordinates trace a circle around the texture center: radius 0.2 for the inner
        // edge (uvRadius 0) and 0.48 for the outer edge (uvRadius 1).
        float u = 0.5F + (float) Math.cos(angle) * (0.2F + uvRadius * 0.28F);
        float v = 0.5F + (float) Math.sin(angle) * (0.2F + uvRadius * 0.28F);
        consumer.m_252986_(pose.m_252922_(), x, 0F, z).m_85950_(0.88F, 0.76F, 0.58F, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(pose.m_252943_(), 0F, 1F, 0F)
                .m_5752_();
    }

    private static void renderBillboard(PoseStack poseStack, MultiBufferSource buffers,
                                        Minecraft minecraft, ResourceLocation texture, float scale, float alpha) {
        // White tint (0xFFFFFF) leaves the texture colors unchanged.
        renderTintedBillboard(poseStack, buffers, minecraft, texture, scale, 0xFFFFFF, alpha);
    }

    private static void renderTintedBillboard(PoseStack poseStack, MultiBufferSource buffers,
                                              Minecraft minecraft, ResourceLocation texture, float scale,
                                              int color, float alpha) {
        poseStack.m_85836_();
        poseStack.m_252781_(minecraft.m_91290_().m_253208_());
        // The negative first factor mirrors the quad horizontally; the quad spans -1..1, so scale
        // is its half-width.
        poseStack.m_85841_(-scale, scale, scale);
        PoseStack.Pose pose = poseStack.m_85850_();
        // Unpacks a 0xRRGGBB integer into 0..1 channels. Example: 0xFF8000 gives red 1.0, green
        // about 0.502, blue 0.
        float red = ((color >> 16) & 255) / 255F;
        float green = ((color >> 8) & 255) / 255F;
        float blue = (color & 255) / 255F;
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_234338_(texture));
        // Corners go counterclockwise from bottom-left, with v flipped so the texture's top sits
        // at y = 1.
        billboardVertex(consumer, pose, -1F, -1F, 0F, 1F, red, green, blue, alpha);
        billboardVertex(consumer, pose, 1F, -1F, 1F, 1F, red, green, blue, alpha);
        billboardVertex(consumer, pose, 1F, 1F, 1F, 0F, red, green, blue, alpha);
        billboardVertex(consumer, pose, -1F, 1F, 0F, 0F, red, green, blue, alpha);
        poseStack.m_85849_();
    }

    private static void billboardVertex(VertexConsumer consumer, PoseStack.Pose pose,
                                        float x, float y, float u, float v,
                                        float red, float green, float blue, float alpha) {
        consumer.m_252986_(pose.m_252922_(), x, y, 0F).m_85950_(red, green, blue, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(pose.m_252943_(), 0F, 1F, 0F)
                .m_5752_();
    }

    private static float visualRadius(int bodyKind, int palette) {
        // Base radii by body kind, with 68 for any other kind; only stars are then adjusted by
        // palette.
        float base = switch (bodyKind) { case 1 -> 16F; case 2 -> 105F; case 3 -> 78F; case 4 -> 150F; default -> 68F; };
        if (bodyKind != DeepSpacePlanetEntity.STAR) return base;
        // Star size varies with its palette.
        return switch (Math.floorMod(palette, 6)) {
            case 2 -> base * 0.78F; case 3 -> base * 1.18F; case 4 -> base * 1.55F; case 5 -> base * 1.28F;
            default -> base;
        };
    }

    private static double proxyRadius(DeepSpaceLandmarksPacket.Entry entry, double projectionScale) {
        if (entry.type() == 0) {
            double radius = visualRadius(entry.bodyKind(), entry.palette()) * projectionScale;
            // Ringed planets get 1.9 times and stars 4 times the radius, so their culling box
            // covers rings or glow that extend beyond the sphere.
            return entry.bodyKind() == DeepSpacePlanetEntity.RINGED_PLANET ? radius * 1.9 : entry.bodyKind() == DeepSpacePlanetEntity.STAR ? radius * 4.0 : radius;
        }
        if (entry.type() == 1) return DeepSpaceBlackHoleEntity.visualRadius() * projectionScale;
        if (entry.type() == 3) return Math.max(0.16, Math.max(1, entry.star()) * 0.1 * projectionScale);
        // Dragon balls and any other type use 68 times the scale, never below 0.72.
        return Math.max(0.72, 68 * projectionScale);
    }

    private static LoadedLandmarks collectLoadedLandmarks(Minecraft minecraft) {
        Set<Long> planets = new HashSet<>();
        List<LoadedPlanet> planetBodies = new ArrayList<>();
        Set<Integer> dragonBalls = new HashSet<>();
        List<Vec3> blackHoles = new ArrayList<>();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof DeepSpacePlanetEntity planet) {
                // Set.add returns false for an id seen before, so duplicate planet entities with
                // the same id are counted once.
                if (!planets.add(planet.getPlanetId())) continue;
                Vec3 center = planet.getVisualCenter();
                double distance = minecraft.f_91063_.m_109153_().m_90583_().m_82554_(center);
                double pixels = CelestialDetailPolicy.pixels(planet.getVisualRadius(), distance,
                        minecraft.m_91268_().m_85442_(), minecraft.f_91066_.m_231837_().m_231551_());
                double scale = planet.isStar()
                        ? CelestialDetailPolicy.starScale(distance, nearestStarDistance(minecraft.f_91063_.m_109153_().m_90583_()), pixels)
                        : CelestialDetailPolicy.distanceScale(distance, pixels);
                // The stored radius already includes the detail scale and 1.76 for rings, because
                // isOccludedByLoadedPlanet compares against it directly; the entry uses the entity
                // position while center uses the visual center.
                planetBodies.add(new LoadedPlanet(planet.getPlanetId(), planet.getVisualCenter(),
                        planet.getVisualRadius() * scale * (planet.isRinged() ? 1.76 : 1.0),
                        new DeepSpaceLandmarksPacket.Entry((byte) 0, planet.getPlanetId(),
                                planet.getPlanetSeed(), planet.m_20185_(), planet.m_20186_(), planet.m_20189_(),
                                planet.getBodyKind(), planet.getPalette(), 0)));
            }
            else if (entity instanceof DeepSpaceBlackHoleEntity) blackHoles.add(entity.m_20182_());
            else if (entity instanceof SuperDragonBallEntity ball) dragonBalls.add(ball.getStar());
        }
        return new LoadedLandmarks(planets, planetBodies, dragonBalls, blackHoles);
    }

    private static boolean isOccludedByLoadedPlanet(Vec3 camera, Vec3 actualDelta,
            double actualDistance, LoadedLandmarks loaded, DeepSpaceLandmarksPacket.Entry entry) {
        // Unit direction toward the body; each loaded planet is then tested against the segment
        // from the camera to that body.
        Vec3 ray = actualDelta.m_82490_(1.0 / actualDistance);
        for (LoadedPlanet planet : loaded.planetBodies()) {
            // A planet never occludes its own entry.
            if (entry.type() == 0 && planet.id() == entry.id()) continue;
            Vec3 toPlanet = planet.center().m_82546_(camera);
            double alongRay = toPlanet.m_82526_(ray);
            // Only planets lying between the camera and the body along the ray can block it.
            if (alongRay <= 0.0 || alongRay >= actualDistance) continue;
            // Squared distance of the planet center from the view ray.
            double perpendicularSquared = Math.max(0.0,
                    toPlanet.m_82556_() - alongRay * alongRay);
            // The radius is allowed an 8% margin in squared terms. Example: body at (0,0,1000),
            // planet at (0,10,500) with radius 20 gives perpendicular squared 100, which is at
            // most 432, so the body is hidden.
            if (perpendicularSquared <= planet.radius() * planet.radius() * 1.08) return true;
        }
        return false;
    }

    private static boolean hasLoadedEntity(LoadedLandmarks loaded, DeepSpaceLandmarksPacket.Entry entry,
                                           Vec3 camera, double farPlane) {
        if (entry.type() == 0) return false;
        // A dragon ball entry is skipped when a loaded entity has the same star value.
        if (entry.type() == 2) return loaded.dragonBallStars().contains(entry.star());
        // Black holes and asteroids keep their proxy even when loaded.
        return false;
    }

    /**
     * Per-frame result of collectLoadedLandmarks, used only during the render pass that built it.
     */
    private record LoadedLandmarks(Set<Long> planetIds, List<LoadedPlanet> planetBodies,
            Set<Integer> dragonBallStars, List<Vec3> blackHolePositions) {}
    /**
     * radius is the scaled occlusion radius, not the raw entity radius; entry is what replaces the
     * packet entry.
     */
    private record LoadedPlanet(long id, Vec3 center, double radius, DeepSpaceLandmarksPacket.Entry entry) {}
}
