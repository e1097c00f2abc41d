/*
 * Plays joint animation clips from a bundled JSON catalog on a small jointed mannequin drawn in
 * the world in front of the player. play() loads the catalog lazily on first use, records the
 * clip, an anchor three blocks ahead, the facing yaw, the dimension and a start time in shared
 * static fields. Each world render after entities samples every bone track at the elapsed time,
 * poses the single shared rig and draws it with the player's own skin. The client tick clears that
 * state once the world, the player or the dimension changes, and stop() clears it on request.
 */
package com.dramenix.noeabosses.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** World-space playback of animator submission joint tracks on a mannequin rig. */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class AnimatorSubmissionPreview {
    private static final ResourceLocation DATA = ResourceLocation.fromNamespaceAndPath("noeabosses",
            "animation_previews/animator_submissions.json");
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Non-looping clips hold their final pose for this many seconds before starting over.
     */
    private static final double REPEAT_PAUSE_SECONDS = 0.65D;
    /**
     * Root offsets are clamped to plus or minus this many model units before they are applied.
     */
    private static final double MAX_ROOT_TRANSLATION_PIXELS = 5.0D;
    /**
     * One shared rig instance. Its poses are reset and rewritten every frame, so only one preview
     * can be shown at a time.
     */
    private static final ModelPart RIG = createLayer().m_171564_().m_171324_("rig");
    /**
     * Must be declared after RIG, because static initialisers run in order and indexParts() reads
     * RIG.
     */
    private static final Map<String, ModelPart> PARTS = indexParts();
    /**
     * Volatile so the unsynchronised first read in catalog() sees a fully built catalog.
     */
    private static volatile Catalog catalog;
    /**
     * A null value means no preview is running. render() copies this and anchor into locals before
     * using them.
     */
    private static Clip active;
    private static Vec3 anchor;
    private static float mannequinYaw;
    private static ResourceKey<Level> dimension;
    private static long startedNanos;
    private AnimatorSubmissionPreview() {}

    public static boolean play(String id) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return false;
        // Calling play while a preview is running replaces the clip and restarts the timer.
        Clip clip = catalog().clips.get(id);
        if (clip == null || clip.length <= 0.0D) {
            minecraft.f_91074_.m_5661_(Component.m_237113_("Animator preview data could not be loaded for " + id + "."), true);
            return false;
        }
        Vec3 look = minecraft.f_91074_.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // A look that is almost straight up or down has no usable horizontal part, so +Z is used
        // instead.
        if (flat.m_82556_() < 0.0001D) flat = new Vec3(0.0D, 0.0D, 1.0D);
        flat = flat.m_82541_();
        // For example, a look of (0.6, -0.8, 0) flattens to (0.6, 0, 0), normalises to (1, 0, 0)
        // and puts the anchor three blocks along +X.
        anchor = minecraft.f_91074_.m_20182_().m_82549_(flat.m_82490_(3.0D));
        // Turn the mannequin to face the player.
        mannequinYaw = minecraft.f_91074_.m_146908_() + 180.0F;
        // Remembered so clientTick can end the preview when the player changes dimension.
        dimension = minecraft.f_91073_.m_46472_();
        active = clip;
        startedNanos = System.nanoTime();
        minecraft.f_91074_.m_5661_(Component.m_237113_("Animator preview: " + clip.display_name
                + " — stabilized joint preview placed in front of you."), true);
        return true;
    }

    public static void stop(boolean notify) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The message is shown only when a preview was actually running, so calling stop twice
        // stays silent.
        boolean wasActive = active != null;
        active = null;
        anchor = null;
        dimension = null;
        if (notify && wasActive && minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(Component.m_237113_("Animator preview stopped."), true);
        }
    }

    public static String activeDisplayName() { Clip clip = active; return clip == null ? null : clip.display_name; }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase, and only while a preview is active.
        if (event.phase != TickEvent.Phase.END || active == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || dimension == null
                || !dimension.equals(minecraft.f_91073_.m_46472_())) stop(false);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Clip clip = active;
        Vec3 position = anchor;
        Minecraft minecraft = Minecraft.m_91087_();
        if (clip == null || position == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        // Clamped at zero, so a negative nanoTime difference cannot produce a negative sample
        // time.
        double elapsed = Math.max(0.0D, (System.nanoTime() - startedNanos) / 1_000_000_000.0D);
        double cycle = clip.loop ? clip.length : clip.length + REPEAT_PAUSE_SECONDS;
        double time = cycle <= 0.0D ? 0.0D : elapsed % cycle;
        // For example, a 2.0 s non-looping clip has a 2.65 s cycle, and at 5.0 s elapsed the
        // remainder 2.35 is held at 2.0 (the final pose). A looping 2.0 s clip at 5.0 s samples at
        // 1.0.
        if (!clip.loop && time > clip.length) time = clip.length;
        poseRig(clip, time);
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack poses = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // Draws with the player's own skin, so the UV offsets in createLayer index into a 64 by 64
        // player skin layout.
        ResourceLocation skin = minecraft.f_91074_.m_108560_();
        RenderType renderType = RenderType.m_110473_(skin);
        // The current shader colour is copied and restored in the finally block, so the forced
        // white does not leak into later rendering even if drawing throws.
        float[] oldShader = RenderSystem.getShaderColor().clone();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        poses.m_85836_();
        try {
            // The pose stack here is camera-relative, so the anchor is offset by the camera
            // position.
            poses.m_85837_(position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_,
                    position.f_82481_ - camera.f_82481_);
            poses.m_252781_(Axis.f_252436_.m_252977_(180.0F - mannequinYaw));
            // Flips X and Y, which is why poseRig negates X and Y rotations and offsets but not Z.
            poses.m_85841_(-1.0F, -1.0F, 1.0F);
            // Shift the flipped rig vertically onto the anchor.
            poses.m_85837_(0.0D, -1.501D, 0.0D);
            VertexConsumer vertices = buffers.m_6299_(renderType);
            // Packed light 0xF000F0 draws the mannequin at full brightness no matter the world
            // lighting, with alpha 0.96.
            RIG.m_104306_(poses, vertices, 0xF000F0, OverlayTexture.f_118083_, 1f, 1f, 1f, 0.96f);
            // Ends this render type's batch right away, so the mannequin is drawn before the pose
            // stack is popped.
            buffers.m_109912_(renderType);
        } finally {
            poses.m_85849_();
            RenderSystem.setShaderColor(oldShader[0], oldShader[1], oldShader[2], oldShader[3]);
        }
    }

    private static void poseRig(Clip clip, double time) {
        // Every part returns to its initial pose first. The += below then adds to a clean pose
        // each frame instead of piling up offsets from earlier frames.
        RIG.m_171331_().forEach(ModelPart::m_233569_);
        if (clip.bones == null) return;
        for (Map.Entry<String, BoneTrack> entry : clip.bones.entrySet()) {
            ModelPart part = PARTS.get(entry.getKey());
            // Bones not in PARTS and null tracks are skipped, so unknown bone names in the JSON do
            // nothing.
            if (part == null || entry.getValue() == null) continue;
            double[] rotation = sampleRotation(entry.getValue().rotation, time);
            if (rotation != null) {
                // Track values are degrees. X and Y are negated to match the (-1, -1, 1) scale in
                // render().
                part.f_104203_ += (float) Math.toRadians(-rotation[0]);
                part.f_104204_ += (float) Math.toRadians(-rotation[1]);
                part.f_104205_ += (float) Math.toRadians(rotation[2]);
            }
            double[] position = sample(entry.getValue().position, time);
            // Position tracks on any bone other than torso and waist are read but ignored.
            if (position != null && isRootTranslation(entry.getKey())) {
                // Only the hierarchy roots take the clamped translation.
                part.f_104200_ += (float) -clamp(position[0], MAX_ROOT_TRANSLATION_PIXELS);
                part.f_104201_ += (float) -clamp(position[1], MAX_ROOT_TRANSLATION_PIXELS);
                part.f_104202_ += (float) clamp(position[2], MAX_ROOT_TRANSLATION_PIXELS);
            }
        }
    }

    /** Interpolates rotations along the shortest angular path between keys. */
    static double[] sampleRotation(List<Key> keys, double time) {
        // Keys must be sorted by time. A missing or empty track yields null, which leaves the
        // part's reset rotation unchanged.
        if (keys == null || keys.isEmpty()) return null;
        // Before the first key or after the last, a copy of that key's value is returned, so
        // callers cannot change catalog data.
        if (time <= keys.get(0).time) return keys.get(0).value.clone();
        for (int index = 1; index < keys.size(); index++) {
            Key next = keys.get(index);
            if (time <= next.time) {
                Key previous = keys.get(index - 1);
                // The lower bound keeps two keys with the same time from dividing by zero.
                double span = Math.max(0.000001D, next.time - previous.time);
                double progress = Math.max(0.0D, Math.min(1.0D, (time - previous.time) / span));
                // Easing belongs to the destination key. With easeInOutSine, a linear progress of
                // 0.25 becomes (1 - cos(π/4)) / 2, about 0.146.
                if ("easeInOutSine".equals(next.easing)) progress = -(Math.cos(Math.PI * progress) - 1.0D) / 2.0D;
                // Each key value needs at least three numbers (X, Y, Z), or indexing fails.
                return new double[]{
                        lerpAngle(previous.value[0], next.value[0], progress),
                        lerpAngle(previous.value[1], next.value[1], progress),
                        lerpAngle(previous.value[2], next.value[2], progress)};
            }
        }
        return keys.get(keys.size() - 1).value.clone();
    }

    /**
     * Same key search, clamping and easing as sampleRotation, but with plain linear blending, for
     * positions.
     */
    static double[] sample(List<Key> keys, double time) {
        if (keys == null || keys.isEmpty()) return null;
        if (time <= keys.get(0).time) return keys.get(0).value.clone();
        for (int index = 1; index < keys.size(); index++) {
            Key next = keys.get(index);
            if (time <= next.time) {
                Key previous = keys.get(index - 1);
                double span = Math.max(0.000001D, next.time - previous.time);
                double progress = Math.max(0.0D, Math.min(1.0D, (time - previous.time) / span));
                if ("easeInOutSine".equals(next.easing)) progress = -(Math.cos(Math.PI * progress) - 1.0D) / 2.0D;
                return new double[]{
                        lerp(previous.value[0], next.value[0], progress),
                        lerp(previous.value[1], next.value[1], progress),
                        lerp(previous.value[2], next.value[2], progress)};
            }
        }
        return keys.get(keys.size() - 1).value.clone();
    }

    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    private static double lerpAngle(double a, double b, double t) {
        // IEEEremainder gives a difference in about -180..180. For example, from 350 to 10 the
        // delta is 20, so halfway is 360 and the turn is not the long 340° way back. The result is
        // not wrapped into any range.
        double delta = Math.IEEEremainder(b - a, 360.0D);
        return a + delta * t;
    }

    private static boolean isRootTranslation(String bone) { return "torso".equals(bone) || "waist".equals(bone); }

    private static double clamp(double value, double magnitude) { return Math.max(-magnitude, Math.min(magnitude, value)); }

    private static Catalog catalog() {
        Catalog current = catalog;
        if (current != null) return current;
        // Double-checked locking: the second read inside the lock stops two threads from both
        // loading the file.
        synchronized (AnimatorSubmissionPreview.class) {
            if (catalog != null) return catalog;
            Minecraft minecraft = Minecraft.m_91087_();
            try {
                Resource resource = minecraft.m_91098_().m_213713_(DATA).orElseThrow();
                try (Reader reader = resource.m_215508_()) {
                    Catalog loaded = new Gson().fromJson(reader, Catalog.class);
                    // Only schema version 1 with a non-null clip map is accepted. Anything else
                    // goes to the same fallback as a missing resource.
                    if (loaded == null || loaded.schema_version != 1 || loaded.clips == null)
                        throw new IllegalStateException("unsupported animator preview schema");
                    // Copied into an unmodifiable map so later code cannot change the shared
                    // catalog.
                    loaded.clips = Collections.unmodifiableMap(new HashMap<>(loaded.clips));
                    catalog = loaded;
                }
            } catch (Exception exception) {
                LOGGER.error("Unable to load animator submission previews", exception);
                // A failed load is cached as an empty catalog, so the file is not retried on each
                // play and every id is then reported as not loaded.
                Catalog empty = new Catalog();
                empty.clips = Map.of();
                catalog = empty;
            }
            return catalog;
        }
    }

    private static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The root "rig" part has no cubes. Torso and waist both pivot 6 units down from it, with
        // the torso box rising above the pivot and the waist box hanging below.
        PartDefinition rig = mesh.m_171576_().m_171599_("rig", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition torso = rig.m_171599_("torso", CubeListBuilder.m_171558_()
                .m_171514_(16, 16).m_171481_(-4F, -6F, -2F, 8F, 6F, 4F), PartPose.m_171419_(0F, 6F, 0F));
        torso.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4F, -8F, -4F, 8F, 8F, 8F), PartPose.m_171419_(0F, -6F, 0F));
        // Upper and lower limb segments are each 6 units tall, and each lower segment pivots at
        // the bottom of its parent segment.
        PartDefinition rightArm = torso.m_171599_("right_arm", CubeListBuilder.m_171558_()
                .m_171514_(40, 16).m_171481_(-4F, 0F, -2F, 4F, 6F, 4F), PartPose.m_171419_(-4F, -6F, 0F));
        rightArm.m_171599_("right_forearm", CubeListBuilder.m_171558_()
                .m_171514_(40, 22).m_171481_(-2F, 0F, -2F, 4F, 6F, 4F), PartPose.m_171419_(-2F, 6F, 0F));
        PartDefinition leftArm = torso.m_171599_("left_arm", CubeListBuilder.m_171558_()
                .m_171514_(32, 48).m_171481_(0F, 0F, -2F, 4F, 6F, 4F), PartPose.m_171419_(4F, -6F, 0F));
        leftArm.m_171599_("left_forearm", CubeListBuilder.m_171558_()
                .m_171514_(32, 54).m_171481_(-2F, 0F, -2F, 4F, 6F, 4F), PartPose.m_171419_(2F, 6F, 0F));
        PartDefinition waist = rig.m_171599_("waist", CubeListBuilder.m_171558_()
                .m_171514_(16, 22).m_171481_(-4F, 0F, -2F, 8F, 6F, 4F), PartPose.m_171419_(0F, 6F, 0F));
        PartDefinition rightLeg = waist.m_171599_("right_leg", CubeListBuilder.m_171558_()
                .m_171514_(0, 16).m_171481_(-2F, 0F, -2F, 4F, 6F, 4F), PartPose.m_171419_(-2F, 6F, 0F));
        rightLeg.m_171599_("lower_right_leg", CubeListBuilder.m_171558_()
                .m_171514_(0, 22).m_171481_(-2F, 0F, -2F, 4F, 6F, 4F), PartPose.m_171419_(0F, 6F, 0F));
        PartDefinition leftLeg = waist.m_171599_("left_leg", CubeListBuilder.m_171558_()
                .m_171514_(16, 48).m_171481_(-2F, 0F, -2F, 4F, 6F, 4F), PartPose.m_171419_(2F, 6F, 0F));
        leftLeg.m_171599_("lower_left_leg", CubeListBuilder.m_171558_()
                .m_171514_(16, 54).m_171481_(-2F, 0F, -2F, 4F, 6F, 4F), PartPose.m_171419_(0F, 6F, 0F));
        // The 64 by 64 texture size must match the skin that render() binds.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * These keys are the bone names that clip JSON must use. Any part renamed in createLayer must
     * be renamed here too.
     */
    private static Map<String, ModelPart> indexParts() {
        Map<String, ModelPart> parts = new HashMap<>();
        ModelPart torso = RIG.m_171324_("torso");
        ModelPart rightArm = torso.m_171324_("right_arm");
        ModelPart leftArm = torso.m_171324_("left_arm");
        ModelPart waist = RIG.m_171324_("waist");
        ModelPart rightLeg = waist.m_171324_("right_leg");
        ModelPart leftLeg = waist.m_171324_("left_leg");
        parts.put("torso", torso); parts.put("head", torso.m_171324_("head")); parts.put("right_arm", rightArm);
        parts.put("right_forearm", rightArm.m_171324_("right_forearm")); parts.put("left_arm", leftArm);
        parts.put("left_forearm", leftArm.m_171324_("left_forearm")); parts.put("waist", waist);
        parts.put("right_leg", rightLeg); parts.put("lower_right_leg", rightLeg.m_171324_("lower_right_leg"));
        parts.put("left_leg", leftLeg); parts.put("lower_left_leg", leftLeg.m_171324_("lower_left_leg"));
        return Collections.unmodifiableMap(parts);
    }

    /**
     * Field names match the JSON keys that Gson fills. A catalog built in code keeps an empty, not
     * null, clip map.
     */
    static final class Catalog { int schema_version; Map<String, Clip> clips = Map.of(); }
    static final class Clip { String display_name; double length; boolean loop; int authored_keyframes; Map<String, BoneTrack> bones; }
    /**
     * Either list may be absent, in which case that channel is not animated.
     */
    static final class BoneTrack { List<Key> rotation; List<Key> position; }
    static final class Key { double time; double[] value; String easing; Key(double time, double[] value, String easing) { this.time = time; this.value = value; this.easing = easing; } }
}
