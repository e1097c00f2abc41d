/*
 * After the vanilla hotbar overlay is drawn, shows a flashing warning box at the top centre of the
 * screen. It appears only while the local player is in SPACE below Y=0 or above Y=400. The title
 * comes from VoidPredatorRules.stage applied to the public static exposure value, which this class
 * only reads. The detail line says which way to go back. Nothing is drawn while the HUD-hiding
 * option f_92062_ is set.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.VoidPredatorRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class DeadSpaceWarningHud {
    public static int exposure;

    private DeadSpaceWarningHud() {
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_
                || !minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) return;
        double y = minecraft.f_91074_.m_20186_();
        // Heights from 0 to 400 inclusive count as safe and draw nothing.
        if (y >= 0 && y <= 400) return;

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = minecraft.f_91062_;
        // Game time divided by 5 flips parity every 5 ticks, so the colours alternate. Example:
        // time 12 gives phase 2, which is even and therefore bright.
        long phase = minecraft.f_91073_.m_46467_() / 5;
        boolean bright = (phase & 1) == 0;
        int width = 190;
        // Centres the 190-wide box. A 430-wide screen gives x = 120.
        int x = (graphics.m_280182_() - width) / 2;
        int y1 = 18;
        graphics.m_280509_(x, y1, x + width, y1 + 38, bright ? 0xD0A20C18 : 0xB0480610);
        graphics.m_280637_(x, y1, width, 38, bright ? 0xFFFF5566 : 0xFF9A2632);
        String title = VoidPredatorRules.stage(exposure);
        String detail = y < 0 ? "Return above Y=0" : "Return below Y=400";
        // Each text line is centred inside the box from its measured width.
        graphics.m_280056_(font, title, x + (width - font.m_92895_(title)) / 2, y1 + 7,
                bright ? 0xFFFFFFFF : 0xFFFFA7AF, true);
        graphics.m_280056_(font, detail, x + (width - font.m_92895_(detail)) / 2, y1 + 22,
                0xFFFFD3D8, false);
    }
}
