/*
 * Draws camera-facing, translucent shell billboards and optional light filaments around each
 * entity in UniverseSenseClient.SIGNALS, followed by floating tier labels. The work is split
 * across two calls. render snapshots the pose, projection and camera at AFTER_PARTICLES. At
 * AFTER_LEVEL of the same frame it asks UniverseSenseVision for a depth capture. finish later
 * consumes that snapshot, runs UniverseSenseVision.apply, then draws with the captured projection
 * and restores the caller's projection afterwards.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.sense.SenseConfig;
import com.dramenix.noeabosses.sense.SensePolicy;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class UniverseSenseRenderer extends RenderStateShard {
    /**
     * Shared between render and finish: frame holds the current frame's snapshot, and queued is
     * true only when the depth capture for that same frame succeeded.
     */
    private static Frame frame;
    private static boolean queued;

    /**
     * Snapshot of one frame's camera state, with tick and partial kept so the AFTER_LEVEL stage
     * can check it belongs to the same frame.
     */
    private record Frame(PoseStack pose, Matrix4f projection, VertexSorting sorting, Vec3 camera, int tick, float partial) {}

    /**
     * Quad batch used for every shell and filament vertex, built from shard constants inherited
     * through RenderStateShard.
     */
    private static final RenderType SHELL = RenderType.m_173215_("noea_sense_shell", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 32768, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_234323_)
                    .m_173290_(new TextureStateShard(BlackHoleVisual.WHITE, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        // Any failed precondition, including mode not being 2, wipes the snapshot so a stale frame
        // is never drawn once the state returns.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !UniverseSenseClient.eligible || UniverseSenseClient.mode != 2) {
            frame = null;
            queued = false;
            return;
        }
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // Copies both matrices into a fresh PoseStack and copies the projection, so later
            // changes to the event's own objects cannot alter the snapshot.
            PoseStack pose = new PoseStack();
            pose.m_85850_().m_252922_().set(e.getPoseStack().m_85850_().m_252922_());
            pose.m_85850_().m_252943_().set(e.getPoseStack().m_85850_().m_252943_());
            frame = new Frame(pose, new Matrix4f(e.getProjectionMatrix()), RenderSystem.getVertexSorting(),
                    e.getCamera().m_90583_(), e.getRenderTick(), e.getPartialTick());
        }
        // Requiring matching tick and partial stops a snapshot left over from an earlier frame
        // from being paired with this frame's depth capture.
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL
                && frame != null
                && frame.tick() == e.getRenderTick()
                && frame.partial() == e.getPartialTick()) {
            queued = UniverseSenseVision.captureDepth();
        }
    }

    public static void finish() {
        // Both fields are taken and cleared first, so each snapshot is drawn at most once, even
        // when the checks below bail out.
        Frame f = frame;
        boolean renderShell = queued;
        frame = null;
        queued = false;
        Minecraft mc = Minecraft.m_91087_();
        if (!renderShell || f == null || mc.f_91073_ == null || mc.f_91074_ == null || UniverseSenseClient.mode != 2) return;
        // Saves the global projection and sorting; the finally block puts them back even if draw
        // throws.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        try {
            // apply uses the post chain that captureDepth built, which queued being true
            // guarantees exists for this frame.
            UniverseSenseVision.apply(f.partial());
            RenderSystem.setProjectionMatrix(f.projection(), f.sorting());
            draw(f);
        } finally {
            RenderSystem.setProjectionMatrix(projection, sorting);
        }
    }

    private static void draw(Frame f) {
        Minecraft mc = Minecraft.m_91087_();
        PoseStack pose = f.pose();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer out = buffers.m_6299_(SHELL);
        Vec3 camera = f.camera();
        pose.m_85836_();
        // Passes the negated camera position, so the world-space entity positions below end up
        // camera-relative.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        int complete = 0;
        for (Map.Entry<UUID, CompoundTag> e : UniverseSenseClient.SIGNALS.entrySet()) {
            LivingEntity entity = UniverseSenseClient.ENTITIES.get(e.getKey());
            if (entity == null || !entity.m_6084_() || entity.m_20145_()) continue;
            CompoundTag data = e.getValue();
            // Clamps the tier to 0..3, so a stored 7 becomes 3 and -2 becomes 0.
            int tier = Math.max(0, Math.min(3, data.m_128451_("Tier")));
            Vec3 center = entity.m_20318_(f.partial()).m_82520_(0, -0.15, 0);
            // Entities without a radius entry fall back to .35.
            double claimedRadius = UniverseSenseClient.RADII.getOrDefault(e.getKey(), .35d);
            double distance = center.m_82554_(camera);
            double radius = SensePolicy.visibleRadius(claimedRadius, distance,
                    mc.f_91066_.m_231837_().m_231551_());
            // Shells whose visible radius works out below 0.08 are skipped before they count
            // towards the quality budget.
            if (radius < 0.08) continue;
            int color = SensePolicy.auraColor(radius);
            // Example: with radius 0.5 and m_20206_ of 1.8, the candidates are 2.52 and 1.4, so
            // the height is 2.52.
            double height = Math.max(entity.m_20206_() * 1.4, radius * 2.8);
            float alpha = 0.30f;
            // ++complete always runs before the distance test, so only the first 8 drawn entities
            // can get three layers, and only if closer than 64; the ninth gets one layer however
            // close it is.
            int quality = ++complete <= 8 && distance < 64 ? 3 : 1;
            // Reduced motion pins time at 0, freezing ripples and filament sway; otherwise the
            // rate grows with tier, for example 0.033 per tick at tier 3.
            double time = SenseConfig.REDUCED_MOTION.get() ? 0
                    : (mc.f_91073_.m_46467_() + f.partial()) * (0.015 + tier * 0.006);
            for (int layer = 0; layer < quality; layer++) {
                // Adding π/2 to the camera-to-center direction in the xz plane makes the side
                // vector perpendicular to the view. Each extra layer turns another π/3, so three
                // layers sit 60° apart.
                double screen = Math.atan2(camera.f_82481_ - center.f_82481_,
                        camera.f_82479_ - center.f_82479_) + Math.PI / 2 + layer * Math.PI / 3.0;
                Vec3 side = new Vec3(Math.cos(screen), 0, Math.sin(screen));
                // Splits the shell into 24 vertical bands; a and b are height fractions from 0 to
                // 1, and each band is widened by width().
                for (int i = 0; i < 24; i++) {
                    double a = i / 24.0;
                    double b = (i + 1) / 24.0;
                    double wa = width(a, time + layer);
                    double wb = width(b, time + layer);
                    // Eight columns step x from -1 to 1 in quarters. The four vertices go a-x1,
                    // b-x1, b-x2, a-x2, one quad per cell.
                    for (int j = 0; j < 8; j++) {
                        double x1 = j / 4.0 - 1;
                        double x2 = (j + 1) / 4.0 - 1;
                        vertex(out, pose, center, side, radius, height, a, wa, x1, color, alpha);
                        vertex(out, pose, center, side, radius, height, b, wb, x1, color, alpha);
                        vertex(out, pose, center, side, radius, height, b, wb, x2, color, alpha);
                        vertex(out, pose, center, side, radius, height, a, wa, x2, color, alpha);
                    }
                }
            }
            // Filaments are drawn only for high-quality shells, with 4 + 2·tier of them: 4 at tier
            // 0, 10 at tier 3.
            if (quality > 1) {
                int filaments = 4 + tier * 2;
                for (int i = 0; i < filaments; i++) {
                    double angle = i * Math.PI * 2 / filaments + time * 0.35;
                    Vec3 side = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                    // The tangent sets each filament's half-width at 7.5% of the radius, at right
                    // angles to its spoke.
                    Vec3 tangent = new Vec3(-side.f_82481_, 0, side.f_82479_).m_82490_(radius * 0.075);
                    Vec3 base = center.m_82549_(side.m_82490_(radius * 0.4));
                    Vec3 wave = center.m_82549_(side.m_82490_(radius * (0.75 + 0.12 * Math.sin(time * 2 + i))))
                            .m_82520_(0, height * 0.42, 0);
                    Vec3 tip = center.m_82549_(side.m_82490_(radius * 0.15))
                            .m_82520_(0, height * (1.0 + 0.12 * Math.sin(time + i)), 0);
                    // Each filament is a kite running from base, past the wave point on one side,
                    // to the tip and back through the other side's wave point. Base and tip are
                    // passed 0 where the wave points get 0.8·alpha.
                    CosmicMesh.vertex(out, pose, base.m_82546_(tangent), color, 0);
                    CosmicMesh.vertex(out, pose, wave.m_82546_(tangent), color, alpha * 0.8f);
                    CosmicMesh.vertex(out, pose, tip, 0xEAF6F5, 0);
                    CosmicMesh.vertex(out, pose, wave.m_82549_(tangent), color, alpha * 0.8f);
                }
            }
        }
        pose.m_85849_();
        // Ends the SHELL batch before any labels go into the same buffer source.
        buffers.m_109912_(SHELL);

        // Labels are skipped while the GUI is hidden.
        if (mc.f_91066_.f_92062_) return;
        complete = 0;
        for (var e : UniverseSenseClient.SIGNALS.entrySet()) {
            LivingEntity entity = UniverseSenseClient.ENTITIES.get(e.getKey());
            // The conditions short-circuit before ++complete, so the cap of 8 labels counts only
            // entities that passed every other check, including the m_20280_ range of 16 to 4096.
            if (entity == null || !entity.m_6084_() || entity.m_20145_()
                    || entity.m_20280_(mc.f_91074_) > 4096
                    || entity.m_20191_().m_82400_(2).m_82390_(camera)
                    || entity.m_20280_(mc.f_91074_) < 16
                    || ++complete > 8) continue;
            // The label anchor sits 0.95 above the entity's m_20206_ at the interpolated position,
            // written relative to the camera.
            Vec3 at = entity.m_20318_(f.partial())
                    .m_82520_(0, entity.m_20206_() + .95, 0)
                    .m_82546_(camera);
            String label = SensePolicy.label(e.getValue().m_128451_("Tier"));
            pose.m_85836_();
            pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
            pose.m_252781_(mc.m_91290_().m_253208_());
            // The negative x and y factors flip those axes, while .022 scales font units down to
            // world size.
            pose.m_85841_(-.022f, -.022f, .022f);
            // Shifting by half the string width centres the label on the anchor.
            mc.f_91062_.m_271703_(label, -mc.f_91062_.m_92895_(label) / 2f, 0,
                    0xCCDDE6, false, pose.m_85850_().m_252922_(), buffers,
                    Font.DisplayMode.NORMAL, 0, 15728880);
            pose.m_85849_();
        }
        // Flushes everything still pending in the buffer source, including the label text.
        buffers.m_109911_();
    }

    private static double width(double y, double time) {
        // sin(πy)^.65 is 0 at both ends and 1 at mid-height. The second factor adds a travelling
        // ripple of ±7.5%; at y=0.5 and time 0 the result is about 0.96.
        return Math.pow(Math.sin(Math.PI * y), .65) * (1 + .075 * Math.sin(24 * y - 4 * time));
    }

    private static void vertex(VertexConsumer out, PoseStack pose, Vec3 center, Vec3 side,
                               double radius, double height, double y, double width,
                               double x, int color, float alpha) {
        // The vertex weight fades to 0 at the side edges (|x|=1) and at the top and bottom (y=0 or
        // 1), peaking at the centre column at mid-height.
        float shade = alpha * (float) (Math.pow(1 - Math.abs(x), .7) * Math.pow(Math.sin(Math.PI * y), .4));
        // Only the centre column (x=0, reached exactly when j=4) is brightened, each channel
        // averaged with 255: 0x204060 becomes 0x8F9FAF.
        int lifted = Math.abs(x) < .01 ? (((color >> 16 & 255) + 255) / 2 << 16)
                | (((color >> 8 & 255) + 255) / 2 << 8)
                | ((color & 255) + 255) / 2 : color;
        CosmicMesh.vertex(out, pose, center.m_82549_(side.m_82490_(radius * width * x))
                .m_82520_(0, height * y, 0), lifted, shade);
    }

    /**
     * Never instantiated; the super call takes no-op setup and clear actions.
     */
    private UniverseSenseRenderer() {
        super("noea_sense", () -> {}, () -> {});
    }
}
