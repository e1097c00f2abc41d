/*
 * Plays a timed full-screen descent or ascent animation driven by AtmospherePacket stages, drawn
 * over the HUD, over open screens, and in place of the level-loading screen. accept starts the
 * effect on stage 0, records arrival on any other stage while it runs, and cancels it on stage 2.
 * active both decides whether to draw and ends the effect, so every render hook calls it before
 * draw. All timing state is static and shared by the hooks, and logging out clears it.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.AtmospherePacket;
import com.dramenix.noeabosses.CanonicalSolarSystem;
import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class AtmosphereTransition {
    private static long bodyId;
    private static int bodyKind;
    private static int palette;
    /**
     * Start time in milliseconds; 0 means no transition is running.
     */
    private static long began;
    /**
     * Time the arrival packet came in, or 0 before that.
     */
    private static long arrived;
    /**
     * Time the destination level became visible, which starts the fade-out; 0 until then.
     */
    private static long revealed;
    /**
     * 1 draws the descent variant; any other value draws the departure variant.
     */
    private static int mode;
    private static String destination = "";
    private static String title = "";

    public static void accept(AtmospherePacket packet) {
        // Cancelling only zeroes began; arrived and revealed are reset when the next transition
        // starts.
        if (packet.stage() == 2) { began = 0L; return; }
        if (packet.stage() == 0) {
            bodyId = packet.planetId(); bodyKind = packet.bodyKind(); palette = packet.palette();
            began = Util.m_137550_(); arrived = 0L; revealed = 0L;
            mode = packet.mode(); destination = packet.destination(); title = packet.title();
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) mc.f_91074_.m_5496_(SoundEvents.f_11886_, 0.8F, 0.65F);
        }
        else if (began > 0L) { arrived = Util.m_137550_(); destination = packet.destination(); }
    }
    public static boolean active() {
        if (began == 0L) return false; long now = Util.m_137550_();
        Minecraft mc = Minecraft.m_91087_();
        // The reveal starts once arrival is known, the client level's dimension id string equals
        // destination, and the loading screen has closed.
        if (revealed == 0L && arrived > 0L && mc.f_91073_ != null && mc.f_91073_.m_46472_().m_135782_().toString().equals(destination)
                && !(mc.f_91080_ instanceof ReceivingLevelScreen)) revealed = now;
        // Hard limit of 47 s from the start, or 1.5 s after the reveal; zeroing began ends the
        // effect for every hook at once.
        if (now - began > 47_000L || (revealed > 0L && now - revealed > 1_500L)) { began = 0L; return false; }
        return true;
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hud(RenderGuiEvent.Post e) { if (Minecraft.m_91087_().f_91080_ == null && active()) draw(e.getGuiGraphics()); }
    @SubscribeEvent
    public static void loading(ScreenEvent.Render.Pre e) { if (e.getScreen() instanceof ReceivingLevelScreen && active()) { draw(e.getGuiGraphics()); e.setCanceled(true); } }
    @SubscribeEvent
    public static void screen(ScreenEvent.Render.Post e) { if (!(e.getScreen() instanceof ReceivingLevelScreen) && active()) draw(e.getGuiGraphics()); }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { began = 0L; arrived = 0L; DeadSpaceWarningHud.exposure = 0; }

    private static void draw(GuiGraphics graphics) {
        Minecraft mc = Minecraft.m_91087_(); int w = graphics.m_280182_(); int h = graphics.m_280206_();
        double seconds = (Util.m_137550_() - began) / 1000.0;
        // The pose is pushed and moved 1,000 along z so the overlay sits above the rest of the
        // GUI; it is popped at the end of draw.
        graphics.m_280168_().m_85836_(); graphics.m_280168_().m_252880_(0, 0, 1_000);
        // Fades in over 0.65 s (at 0.325 s fade is 0.5, alpha 127) and, once revealed, fades out
        // over 1.5 s.
        float fade = revealed == 0L ? Math.min(1F, (float) seconds / 0.65F) : Math.max(0F, 1F - (Util.m_137550_() - revealed) / 1_500F);
        int fadeAlpha = (int) (fade * 255);
        // fadeAlpha << 24 puts the alpha into the top byte of each ARGB colour.
        graphics.m_280024_(0, 0, w, h, fadeAlpha << 24 | 0x040917, fadeAlpha << 24 | (mode == 1 ? 0x457C96 : 0x182C50));
        int tint = DeepSpaceSphereRenderer.Planet.tintFor(bodyId, bodyKind, palette);
        boolean moon = bodyKind == DeepSpacePlanetEntity.MOON;
        // A few fixed body ids get fixed surface colours; every other body uses the colour from
        // tintFor.
        int surface = bodyId == DeepSpaceTravel.HOME_EARTH_ID ? 0x285864 : bodyId == CanonicalSolarSystem.NAMEK_ID ? 0x389E80
                : moon && bodyId == DeepSpaceTravel.HOME_MOON_ID ? 0x909198 : tint;
        int rimColor = moon ? 0x777D88 : bodyId == DeepSpaceTravel.HOME_EARTH_ID ? 0x9DE9FF : mix(surface, 0xFFFFFF, 0.55F);
        double progress = Math.min(1D, seconds / 3D);
        // For mode 1 the horizon rises from 0.75h to 0.5h over 3 s; otherwise it sinks from 0.4h
        // to 0.95h.
        double horizon = mode == 1 ? h * (0.75D - progress * 0.25D) : h * (0.4D + progress * 0.55D);
        // Dividing by 1.4w makes the edge drop equal w*curveFactor/5.6; at w = 560 and factor 1,
        // the horizon bends 100 px at the screen edges.
        double curve = (mode == 1 ? 1D - progress * 0.85D : 0.15D + progress * 0.85D) / (w * 1.4D);
        // Draws the curved ground in 2 px columns, each following the parabola rim = horizon + (x
        // - w/2)^2 * curve.
        for (int x = 0; x < w; x += 2) {
            int rim = (int) (horizon + (x - w * 0.5D) * (x - w * 0.5D) * curve);
            // The surface fill is skipped when the rim is below the screen.
            if (rim < h) graphics.m_280024_(x, Math.max(0, rim), x + 2, h, fadeAlpha << 24 | surface, fadeAlpha << 24 | mix(surface, 0x020509, 0.65F));
            // rimColor has no alpha bits, so the glow band runs from transparent 24 px above the
            // rim to partly opaque 6 px below it.
            graphics.m_280024_(x, Math.max(0, rim - 24), x + 2, rim + 6, rimColor, ((int) (fadeAlpha * (moon ? 0.18D : 0.8D))) << 24 | rimColor);
        }
        for (int i = 0; i < 64; i++) {
            // Each of the 64 streaks cycles its phase from 0 to 1 at a rate between 0.28 and 0.55
            // per second, offset by index.
            double angle = i * 2.399963D; double phase = (seconds * (0.28D + i % 7 * 0.045D) + i * 0.137D) % 1D;
            // In mode 1 streaks move outward from the centre; otherwise they move inward.
            double radius = (mode == 1 ? phase : 1D - phase) * Math.max(w, h) * 0.8D;
            double x = w * 0.5D + Math.cos(angle) * radius, y = h * 0.43D + Math.sin(angle) * radius * 0.62D;
            graphics.m_280168_().m_85836_(); graphics.m_280168_().m_85837_(x, y, 0D);
            // Rotates each 1 px bar so its length points along its own angle.
            graphics.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) (angle - Math.PI * 0.5D)));
            int alpha = (int) (fadeAlpha * phase * 0.35D);
            graphics.m_280509_(0, 0, 1, 7 + (int) (phase * 30D), alpha << 24 | 0xD8EEFF); graphics.m_280168_().m_85849_();
        }
        // Moons get no cloud puffs; planets get 11 that alternate left and right and drift outward
        // as their cycle advances.
        for (int i = 0; i < (moon ? 0 : 11); i++) {
            double cycle = (seconds * 0.17D + i * 0.131D) % 1D;
            int cx = (int) (w * 0.5D + (i % 2 == 0 ? -1 : 1) * (w * 0.10D + cycle * w * 0.8D));
            int cy = (int) (h * 0.43D + Math.sin(i * 1.7D) * h * 0.2D + cycle * h * 0.2D);
            int rx = 35 + (int) (cycle * 100D), ry = 10 + (int) (cycle * 30D);
            // Each puff is filled in 2 px rows of half-width rx*sqrt(1-t^2), fading toward its
            // top, bottom and end of cycle; at cycle 0 the centre row is 70 px wide with alpha
            // 255*0.085 = 21.
            for (int row = -ry; row <= ry; row += 2) { double t = row / (double) ry;
                int span = (int) (rx * Math.sqrt(Math.max(0D, 1D - t * t)));
                int alpha = (int) (fadeAlpha * 0.085D * (1D - t * t) * (1D - cycle));
                graphics.m_280509_(cx - span, cy + row, cx + span, cy + row + 2, alpha << 24 | 0xD8EDF4);
            } }
        // Dark letterbox bars, 20 px at the top and 28 px at the bottom.
        graphics.m_280509_(0, 0, w, 20, fadeAlpha << 24 | 0x02050A); graphics.m_280509_(0, h - 28, w, h, fadeAlpha << 24 | 0x02050A);
        String line = moon ? mode == 1 ? "APPROACHING THE LUNAR SURFACE" : "LEAVING THE LUNAR SURFACE"
                : mode == 1 ? "DESCENDING THROUGH THE ATMOSPHERE" : "BREAKING THROUGH THE ATMOSPHERE";
        graphics.m_280137_(mc.f_91062_, line, w / 2, h - 63, (fadeAlpha << 24) | 0xD5F4FF);
        // Arrival shows the packet's title; departure shows fixed text.
        String detail = mode == 1 ? title : moon ? "Returning to deep space" : "Leaving the atmosphere behind";
        graphics.m_280137_(mc.f_91062_, mc.f_91062_.m_92834_(detail, Math.max(80, w - 40)), w / 2, h - 48, (fadeAlpha << 24) | 0x7CCDE4);
        graphics.m_280168_().m_85849_();
    }
    private static int mix(int a, int b, float t) {
        // Interpolates each RGB channel separately and drops alpha; mix(0x000000, 0xFFFFFF, 0.55F)
        // gives 0x8C8C8C.
        return ((int)(((a>>16)&255)*(1F-t)+((b>>16)&255)*t)<<16)|((int)(((a>>8)&255)*(1F-t)+((b>>8)&255)*t)<<8)|(int)((a&255)*(1F-t)+(b&255)*t);
    }
    private AtmosphereTransition() {}
}
