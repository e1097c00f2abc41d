/*
 * Draws the Super Dragon Ball radar panel over the hotbar, only while the player is in
 * DeepSpaceTravel.SPACE and holds a radar in either hand. Each frame it reads the latest signal
 * from SuperDragonBallRadarClientState and turns the offset from player to target into a
 * SuperRadarNavigation.Reading. It then draws a blip on a round dial with text for star count,
 * distance, turn, height, status and zoom. All drawing happens inside one pushed, moved and scaled
 * pose, so the panel uses fixed local coordinates of 190 by 128 whatever the screen size.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceItems;
import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.SuperDragonBallRadarItem;
import com.dramenix.noeabosses.SuperRadarNavigation;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** HUD for the Super Dragon Ball radar, shown in deep space while the radar is held. */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class SuperDragonBallRadarHud {
    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        // Hooking only the hotbar overlay's post event makes the panel draw once per frame, on top
        // of the hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Bails out unless a player and level exist, the client option flag is off and the current
        // dimension equals DeepSpaceTravel.SPACE.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || minecraft.f_91066_.f_92062_
                || !minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) return;
        // The result is the empty stack when neither hand holds the radar, and that is the case
        // the next line catches.
        ItemStack radar = heldRadar(minecraft);
        if (radar.m_41619_()) return;
        GuiGraphics graphics = event.getGuiGraphics();
        Font font = minecraft.f_91062_;
        // Shrinks the panel on small screens but never enlarges it. At 336 by 240 both ratios are
        // 0.8, so scale is 0.8; at 640 by 360 they are 1.52 and 1.2, so the cap of 1 wins.
        float scale = Math.min(1.0F,
                Math.min(graphics.m_280182_() / 420.0F, graphics.m_280206_() / 300.0F));
        graphics.m_280168_().m_85836_();
        // Places the panel 10 from the left, with its scaled 128-unit height ending 42 above the
        // bottom. For a height of 240 at scale 0.8, y is 240 - 42 - 102.4 = 95.6.
        graphics.m_280168_().m_252880_(10.0F, graphics.m_280206_() - 42 - 128.0F * scale, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);

        graphics.m_280509_(0, 0, 190, 128, 0xEC08151D);
        graphics.m_280637_(0, 0, 190, 128, 0xFF36565F);
        graphics.m_280509_(0, 0, 3, 128, 0xFFFFBE59);
        graphics.m_280056_(font, "SUPER DRAGON RADAR", 12, 8, 0xFFFFD187, false);

        graphics.m_280509_(12, 23, 178, 24, 0xFF284550);
        // Dial centre and outer radius in panel units; the two rings at 15 and 31 mark half and
        // full radius.
        int cx = 48;
        int cy = 66;
        int r = 31;
        for (int ring : new int[]{15, 31}) circle(graphics, cx, cy, ring, 0xFF234D4C);
        graphics.m_280509_(cx, cy - r, cx + 1, cy + r, 0xFF21413E);
        graphics.m_280509_(cx - r, cy, cx + r, cy + 1, 0xFF21413E);
        graphics.m_280056_(font, "FWD", cx - 9, 28, 0xFF73B7AC, false);
        graphics.m_280509_(cx - 1, cy - 2, cx + 2, cy + 2, 0xFFD7FFEF);

        // Three states in order: no fresh data shows ACQUIRING, fresh data with no active signal
        // shows NO SIGNALS, and anything else draws the full reading.
        if (!SuperDragonBallRadarClientState.isFresh()) {
            graphics.m_280056_(font, "ACQUIRING", 90, 44, 0xFF70E9DD, false);
            graphics.m_280056_(font, "Scanning space...", 12, 109, 0xFF819DA7, false);
        } else if (!SuperDragonBallRadarClientState.isActive()) {
            graphics.m_280056_(font, "NO SIGNALS", 90, 44, 0xFF70E9DD, false);
            graphics.m_280056_(font, "All seven are recovered.", 12, 109, 0xFFB4CBD0, false);
        } else {
            // Offset from the player's position to a Vec3 built from the stored signal position,
            // in world axes.
            Vec3 offset = Vec3.m_82512_(SuperDragonBallRadarClientState.getPosition())
                    .m_82546_(minecraft.f_91074_.m_20182_());
            int selectedRange = SuperDragonBallRadarItem.getRange(radar);
            SuperRadarNavigation.Reading nav = SuperRadarNavigation.locate(
                    offset.f_82479_, offset.f_82480_, offset.f_82481_,
                    minecraft.f_91074_.m_146908_(), selectedRange);
            // Reading coordinates are multiplied by the outer radius, so a value of 1 lands on the
            // 31-unit ring; screen y grows downward, which is why FWD sits at the top.
            int px = cx + (int) Math.round(nav.x() * r);
            int py = cy + (int) Math.round(nav.y() * r);
            graphics.m_280509_(px - 3, py - 3, px + 4, py + 4, 0xFFE98726);
            graphics.m_280509_(px - 1, py - 1, px + 2, py + 2, 0xFFFFEFAC);

            graphics.m_280056_(font,
                    SuperDragonBallRadarClientState.getStar() + "-STAR SIGNAL",
                    90, 37, 0xFFFFD187, false);
            // Distances from 1000 up are shown in km with two decimals, so 1534.2 gives "1.53 km"
            // and 742.6 gives "743 m". Locale.ROOT keeps the decimal point a dot.
            graphics.m_280056_(font, nav.distance() >= 1000.0
                    ? String.format(Locale.ROOT, "%.2f km", nav.distance() / 1000.0)
                    : Math.round(nav.distance()) + " m",
                    90, 52, 0xFFE3F8F2, false);
            // Bearings within 8 of zero read AHEAD. Otherwise the sign picks the side, so -23.4
            // gives "LEFT 23 deg".
            String turn = Math.abs(nav.bearing()) < 8.0 ? "AHEAD"
                    : (nav.bearing() < 0.0 ? "LEFT " : "RIGHT ")
                    + Math.round(Math.abs(nav.bearing())) + " deg";
            graphics.m_280056_(font, turn, 90, 67, 0xFF70E9DD, false);
            // Same 8-unit dead zone as the bearing; a positive altitude reads UP, so -15.6 gives
            // "DOWN 16 m".
            String height = Math.abs(nav.altitude()) < 8.0 ? "LEVEL"
                    : (nav.altitude() > 0.0 ? "UP " : "DOWN ")
                    + Math.round(Math.abs(nav.altitude())) + " m";
            graphics.m_280056_(font, height, 90, 81, 0xFFA2B9C3, false);
            // Out of range is checked first, so a signal beyond the range never reads as close or
            // locked; below 100 it reads close.
            String status = nav.distance() > nav.range() ? "LONG RANGE / edge marker"
                    : nav.distance() < 100.0 ? "Close signal / approach the ball"
                    : "SIGNAL LOCK / nearest ball";
            graphics.m_280056_(font, status, 12, 99, 0xFFD1DEDC, false);
            // A selected range of 0 is labelled AUTO, otherwise ZOOM. Ranges from 1000 are shown
            // divided by 1000 with a km suffix.
            graphics.m_280056_(font,
                    (selectedRange == 0 ? "AUTO " : "ZOOM ")
                            + (nav.range() < 1000 ? nav.range() + " m"
                            : nav.range() / 1000 + " km")
                            + " / RMB: zoom",
                    12, 114, 0xFF819DA7, false);
        }
        // Pops the pose pushed above, so later overlays draw without the panel's offset and scale.
        graphics.m_280168_().m_85849_();
    }

    /**
     * Approximates a circle with 160 one-unit dots at steps of pi/80, which is 2.25 degrees. At
     * radius 31 neighbouring dots are about 1.2 units apart.
     */
    private static void circle(GuiGraphics graphics, int x, int y, int radius, int color) {
        for (int i = 0; i < 160; i++) {
            double a = i * Math.PI / 80.0;
            int px = x + (int) Math.round(Math.cos(a) * radius);
            int py = y + (int) Math.round(Math.sin(a) * radius);
            graphics.m_280509_(px, py, px + 1, py + 1, color);
        }
    }

    /**
     * The main hand is checked first, so with a radar in both hands the main-hand stack, and its
     * range, is used.
     */
    private static ItemStack heldRadar(Minecraft minecraft) {
        ItemStack main = minecraft.f_91074_.m_21205_();
        if (main.m_150930_(DeepSpaceItems.SUPER_DRAGON_BALL_RADAR.get())) return main;
        ItemStack off = minecraft.f_91074_.m_21206_();
        return off.m_150930_(DeepSpaceItems.SUPER_DRAGON_BALL_RADAR.get()) ? off : ItemStack.f_41583_;
    }

    /**
     * Only static methods are used, so no instances are made.
     */
    private SuperDragonBallRadarHud() {}
}
