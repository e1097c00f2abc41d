/*
 * Projects world points to screen space and draws diamond or arrow markers with labels. view()
 * caches the field of view each frame, and project() uses it with the camera axes so
 * SensePingPolicy can place the point. SensePingPolicy may return null to hide the point or flag
 * it as at the screen edge or behind. draw() is called by UniverseSenseClient.hud for tracked
 * targets and Ki surges.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.sense.SenseConfig;
import com.dramenix.noeabosses.sense.SensePingPolicy;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class UniverseSensePing {

    /**
     * Default until the first frame; updated from the projection matrix.
     */
    private static double fov = 70.0;
    private UniverseSensePing() {}

    @SubscribeEvent
    public static void view(RenderLevelStageEvent e) {
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // Recover the vertical field of view from the projection matrix
            double vertical = Math.abs(e.getProjectionMatrix().m11());
            // m11 is 1 / tan(fov / 2), so 1.428 gives about 70 degrees; tiny values are skipped to
            // avoid a near-180 result.
            if (vertical > 0.01) fov = Math.toDegrees(2.0 * Math.atan(1.0 / vertical));
        }
    }

    public static SensePingPolicy.Point project(Vec3 world, int width, int height) {
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Vec3 relative = world.m_82546_(camera.m_90583_());
        Vector3f l = camera.m_252775_(), u = camera.m_253028_(), f = camera.m_253058_();
        // Dot products with l (negated), u and f give camera-space right, up and forward offsets.
        return SensePingPolicy.project(-relative.m_82526_(new Vec3(l.x, l.y, l.z)),
            relative.m_82526_(new Vec3(u.x, u.y, u.z)), relative.m_82526_(new Vec3(f.x, f.y, f.z)), fov, width, height);
    }

    public static void draw(GuiGraphics g, Vec3 pos, String label, int rgb, boolean surge, boolean lastKnown) {
        Minecraft mc = Minecraft.m_91087_();
        SensePingPolicy.Point point = project(pos, g.m_280182_(), g.m_280206_());
        if (point == null) return;
        int x = (int) Math.round(point.x()), y = (int) Math.round(point.y());
        // A 0..0.975 ramp repeating every 40 world ticks; at 0.5 the ripple is half + 7 px wide
        // with alpha 50.
        double motion = SenseConfig.REDUCED_MOTION.get() ? 0
            : ((mc.f_91073_.m_46467_() % 40) / 40.0);
        int half = surge ? 12 : 8;
        int rippleRadius = half + 3 + (int) (motion * 9);
        int color = 0xFF000000 | rgb;
        if (!SenseConfig.REDUCED_MOTION.get()) diamond(g, x, y, rippleRadius,
            (int) (100 * (1 - motion)) << 24 | rgb);
        // The tip is 9 px along the angle and the barbs are 8 px at plus and minus 2.45 radians.
        if (point.edge()) {
            // Off-screen: draw an arrowhead pointing toward the target
            double a = point.angle();
            int ex = x + (int) (Math.cos(a) * 9), ey = y + (int) (Math.sin(a) * 9);
            line(g, ex, ey, x + (int) (Math.cos(a + 2.45) * 8), y + (int) (Math.sin(a + 2.45) * 8), color);
            line(g, ex, ey, x + (int) (Math.cos(a - 2.45) * 8), y + (int) (Math.sin(a - 2.45) * 8), color);
        } else {
            diamond(g, x, y, half, color);
            g.m_280509_(x - 1, y - 1, x + 2, y + 2, 0xFFFFFFFF);
            line(g, x - half - 5, y, x - half - 2, y, color);
            line(g, x + half + 2, y, x + half + 5, y, color);
        }
        String text = surge ? "Ki surge" : lastKnown ? "Last known" : label;
        if (point.behind()) text = "Behind \u2022 " + text;
        text = mc.f_91062_.m_92834_(text, 110);
        // Centered on the marker, but clamped to stay at least 4 px inside both screen edges.
        int textX = Math.max(4, Math.min(g.m_280182_() - mc.f_91062_.m_92895_(text) - 4,
            x - mc.f_91062_.m_92895_(text) / 2));
        int textY = y + half + 7;
        g.m_280509_(textX - 3, textY - 2, textX + mc.f_91062_.m_92895_(text) + 3, textY + 10, 0xB00C1821);
        g.m_280056_(mc.f_91062_, text, textX, textY, color, true);
        if (!surge) {
            String distance = "~" + Math.round(mc.f_91074_.m_20182_().m_82554_(pos)) + " m";
            g.m_280137_(mc.f_91062_, distance, x, textY + 11, 0xD4EAF0);
        }
    }

    private static void diamond(GuiGraphics g, int cx, int cy, int r, int color) {
        line(g, cx, cy - r, cx + r, cy, color);
        line(g, cx + r, cy, cx, cy + r, color);
        line(g, cx, cy + r, cx - r, cy, color);
        line(g, cx - r, cy, cx, cy - r, color);
    }

    /**
     * Steps one pixel along the longer axis, filling 2x2 squares; Math.max(1, steps) avoids
     * division by zero when both ends match.
     */
    private static void line(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; i++) {
            int x = x1 + (x2 - x1) * i / Math.max(1, steps);
            int y = y1 + (y2 - y1) * i / Math.max(1, steps);
            g.m_280509_(x, y, x + 2, y + 2, color);
        }
    }
}
