/*
 * Sizes and places the two title-screen images after the screen renders. Widths come from the
 * screen width with fixed clamps, and heights follow each image's aspect ratio. A compact mode
 * recomputes both sizes and positions. Each image is drawn through a pushed pose that scales
 * native-size pixels onto its rectangle, with the blend state set up before the draws and reset
 * after them.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the main logo and the powered-by credit on the title screen, stacking
 * them centred when the screen is too narrow to place them side by side.
 */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class TitleBrandingEvents {
    private static final ResourceLocation MAIN_LOGO =
            ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/gui/title/dragon_block_noea_logo.png");
    private static final ResourceLocation POWERED_BY =
            ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/gui/title/powered_by_dragon_mine_z.png");
    /**
     * These are the native pixel sizes of the artwork; they fix the aspect ratios and the scale
     * factors used for drawing.
     */
    private static final int MAIN_WIDTH = 958; private static final int MAIN_HEIGHT = 342;
    private static final int POWERED_WIDTH = 1134; private static final int POWERED_HEIGHT = 381;

    private TitleBrandingEvents() {}

    @SubscribeEvent
    public static void renderTitleBranding(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof TitleScreen)) return;
        GuiGraphics graphics = event.getGuiGraphics();
        int width = event.getScreen().f_96543_;

        // Keep the main logo between 121 and 242 pixels wide, leaving a margin at the screen edges.
        int maxMainWidth = Math.min(242, Math.max(121, width - 40));
        int mainWidth = maxMainWidth;
        // Height follows the aspect ratio: a width of 242 gives 242 × 342 / 958 ≈ 86.
        int mainHeight = Math.round(mainWidth * MAIN_HEIGHT / (float) MAIN_WIDTH);
        int mainX = (width - mainWidth) / 2;
        int mainY = 8;
        // Compact mode applies when the logo's left margin is under 100 px; at width 427 the logo
        // is 242 wide and mainX is 92.
        boolean compact = mainX < 100;

        int poweredWidth = Math.min(180, Math.max(90, width / 5));
        // If the credit would come within 8 px of the logo, it shrinks to mainX - 26, but never
        // below 72. At width 460, mainX is 109 and the credit width drops from 92 to 83.
        if (10 + poweredWidth > mainX - 8) {
            poweredWidth = Math.max(72, mainX - 26);
        }
        int poweredHeight = Math.round(poweredWidth * POWERED_HEIGHT / (float) POWERED_WIDTH);
        int poweredX = 10; int poweredY = 10;
        if (compact) {
            poweredWidth = Math.min(96, width - 20);
            poweredHeight = Math.round(poweredWidth * POWERED_HEIGHT / (float) POWERED_WIDTH);
            // The logo height is capped by a band derived from a quarter of the screen height. At
            // height 240 the 96-wide credit is 32 tall, which leaves 58 for the logo, so the logo
            // becomes 162 wide.
            int availableHeight = Math.max(28, event.getScreen().f_96544_ / 4 + 48 - poweredHeight - 18);
            mainHeight = Math.min(mainHeight, availableHeight);
            mainWidth = Math.round(mainHeight * MAIN_WIDTH / (float) MAIN_HEIGHT);
            mainX = (width - mainWidth) / 2;
            mainY = 4;
            poweredX = (width - poweredWidth) / 2;
            poweredY = mainY + mainHeight + 3;
        }

        // Blending lets transparent art pixels show what lies behind. The shader colour is forced
        // to white so no earlier tint carries in, and both settings are reset after the draws.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1F,1F,1F,1F);
        drawScaled(graphics, MAIN_LOGO, mainX, mainY, mainWidth, mainHeight, MAIN_WIDTH, MAIN_HEIGHT);

        // The credit artwork is cropped out of a 1250x1250 sheet starting at (58, 429).
        var pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(poweredX, poweredY, 0);
        pose.m_85841_(poweredWidth / (float) POWERED_WIDTH, poweredHeight / (float) POWERED_HEIGHT, 1F);
        graphics.m_280163_(POWERED_BY, 0, 0, 58, 429, POWERED_WIDTH, POWERED_HEIGHT, 1250, 1250);
        pose.m_85849_();
        RenderSystem.setShaderColor(1F,1F,1F,1F);
        RenderSystem.disableBlend();
    }

    /**
     * Pushes a pose, scales the source pixels onto width × height and draws the whole texture; the
     * pop leaves the pose stack as it was.
     */
    private static void drawScaled(GuiGraphics graphics, ResourceLocation texture, int x, int y,
                                   int width, int height, int sourceWidth, int sourceHeight) {
        var pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0);
        pose.m_85841_(width / (float) sourceWidth, height / (float) sourceHeight, 1F);
        graphics.m_280163_(texture, 0, 0, 0, 0, sourceWidth, sourceHeight, sourceWidth, sourceHeight);
        pose.m_85849_();
    }
}
