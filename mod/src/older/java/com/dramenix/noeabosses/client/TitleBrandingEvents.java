/*
 * Draws two branding images over the title screen after it renders: a main logo centred near the
 * top and a smaller image at the top-left corner. Widths are derived from the screen width, and
 * heights keep each texture's aspect ratio. drawScaled draws the whole source texture at its own
 * pixel size under a translation to the target corner and a scale of target size over texture
 * size. Blending is enabled around both draws and disabled afterward, with the shader colour set
 * to opaque white before and after.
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

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class TitleBrandingEvents {

    private static final ResourceLocation MAIN_LOGO = ResourceLocation.fromNamespaceAndPath("noeabosses",
            "textures/gui/title/dragon_block_noea_logo.png");
    private static final ResourceLocation POWERED_BY = ResourceLocation.fromNamespaceAndPath("noeabosses",
            "textures/gui/title/powered_by_dragon_mine_z.png");
    /**
     * Pixel sizes of the texture files; they fix each image's aspect ratio and the scale factors
     * in drawScaled.
     */
    private static final int MAIN_WIDTH = 958;
    private static final int MAIN_HEIGHT = 342;
    private static final int POWERED_WIDTH = 1024;
    private static final int POWERED_HEIGHT = 337;

    private TitleBrandingEvents() {
    }

    @SubscribeEvent
    public static void renderTitleBranding(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof TitleScreen)) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int screenWidth = event.getScreen().f_96543_;

        // Screen width minus 40, clamped to 121..242. For width 320 this gives 242, a height of
        // round(242*342/958) = 86, and x = 39.
        int mainWidth = Math.min(242, Math.max(121, screenWidth - 40));
        int mainHeight = Math.round(mainWidth * (float) MAIN_HEIGHT / MAIN_WIDTH);
        int mainX = (screenWidth - mainWidth) / 2;
        int mainY = 8;

        int poweredWidth = Math.min(180, Math.max(90, screenWidth / 5));
        // If the corner image would come within 8 pixels of the logo, it shrinks to mainX - 26,
        // but never below 72. At width 320 it starts at 90, 100 > 31 triggers the shrink, and
        // max(72, 13) = 72, so the two images can still overlap on narrow screens.
        if (10 + poweredWidth > mainX - 8) {
            poweredWidth = Math.max(72, mainX - 26);
        }

        int poweredHeight = Math.round(poweredWidth * (float) POWERED_HEIGHT / POWERED_WIDTH);
        int poweredX = 10;
        int poweredY = 10;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        drawScaled(graphics, MAIN_LOGO, mainX, mainY, mainWidth, mainHeight, MAIN_WIDTH, MAIN_HEIGHT);
        drawScaled(graphics, POWERED_BY, poweredX, poweredY, poweredWidth, poweredHeight, POWERED_WIDTH,
                POWERED_HEIGHT);

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    private static void drawScaled(
            GuiGraphics graphics,
            ResourceLocation texture,
            int x,
            int y,
            int width,
            int height,
            int textureWidth,
            int textureHeight) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        // Example: the main logo at width 242 is scaled by 242/958, about 0.253, horizontally.
        graphics.m_280168_().m_85841_((float) width / textureWidth, (float) height / textureHeight, 1.0F);
        graphics.m_280163_(texture, 0, 0, 0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
        // The call pair around the translation and scale confines them to this single texture
        // draw.
        graphics.m_280168_().m_85849_();
    }
}
