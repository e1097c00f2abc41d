/*
 * Draws a heat tint over the HUD while the client is in DeepSpaceTravel.SPACE. accept sets clamped
 * targets and a palette index; each client tick eases the shown intensity and immersion toward
 * those targets, and forces both targets to zero outside SPACE. After the hotbar overlay, render
 * draws a pulsing full-screen tint and red edge bands, and, once immersion passes 0.01, tiled lava
 * with a colour wash and a bright core.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class StellarHeatOverlay {
    /**
     * Packed ARGB colours; only the low 24 RGB bits are used, because each draw replaces the
     * alpha.
     */
    private static final int[] COLORS = {
            -19908, -30158, -656385,
            -10311425, -52184, -37076
    };
    private static float targetIntensity;
    private static float targetImmersion;
    private static float intensity;
    private static float immersion;
    private static int palette;

    private StellarHeatOverlay() {
    }

    public static void accept(float heat, float inside, int starPalette) {
        targetIntensity = Mth.m_14036_(heat, 0.0f, 1.0f);
        targetImmersion = Mth.m_14036_(inside, 0.0f, 1.0f);
        // floorMod keeps negative indices in range, so -1 selects the last of the six colours.
        palette = Math.floorMod(starPalette, COLORS.length);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null
                || !minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) {
            // Leaving SPACE or losing the level zeroes the targets, so the overlay fades out; the
            // values from accept stay lost until accept is called again.
            targetIntensity = 0.0f;
            targetImmersion = 0.0f;
        }
        // Exponential easing: from 0 toward a target of 1, intensity reads 0.18 after one tick and
        // about 0.328 after two.
        intensity += (targetIntensity - intensity) * 0.18f;
        immersion += (targetImmersion - immersion) * 0.24f;
        // Easing alone only approaches zero, so small values are snapped to 0 once the target is
        // 0, which lets render skip drawing.
        if (intensity < 0.002f && targetIntensity == 0.0f) {
            intensity = 0.0f;
        }
        if (immersion < 0.002f && targetImmersion == 0.0f) {
            immersion = 0.0f;
        }
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        // Drawn once per frame, on the hotbar overlay's Post event, and only when intensity is
        // above 0.005.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type() || intensity <= 0.005f) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        int color = COLORS[palette];
        // Pulse swings between 0.86 and 1.0 with a sine of 3.4 radians per second.
        float pulse = 0.93f
                + (float) Math.sin(System.nanoTime() * 0.000000001d * 3.4d) * 0.07f;
        // At intensity 1 and pulse 1 the alpha is round(112) = 112; at intensity 0.5 and pulse
        // 0.93 it is round(61.4) = 61.
        int baseAlpha = Mth.m_14045_(Math.round((20f + intensity * 92f) * pulse), 0, 132);
        graphics.m_280509_(0, 0, width, height, (baseAlpha << 24) | (color & 0x00FFFFFF));

        int edgeAlpha = Mth.m_14045_(
                Math.round(intensity * 138f + immersion * 70f), 0, 205);
        // The edge bands always use the same red-orange RGB, whatever the palette.
        int edgeColor = (edgeAlpha << 24) | 0x00C72B08;
        // Bands are at least 18 by 12 pixels; on a 400-wide screen at intensity 1, bandX is
        // round(400 * 0.12) = 48.
        int bandX = Math.max(18, Math.round(width * (0.05f + intensity * 0.07f)));
        int bandY = Math.max(12, Math.round(height * (0.06f + intensity * 0.08f)));
        graphics.m_280509_(0, 0, width, bandY, edgeColor);
        graphics.m_280509_(0, height - bandY, width, height, edgeColor);
        // The side bands run only between the top and bottom bands, so the corners are not filled
        // twice.
        graphics.m_280509_(0, bandY, bandX, height - bandY, edgeColor);
        graphics.m_280509_(width - bandX, bandY, width, height - bandY, edgeColor);

        if (immersion > 0.01f) {
            renderPhotosphere(graphics, width, height, color, immersion, pulse);
        }
    }

    private static void renderPhotosphere(GuiGraphics graphics, int width, int height,
                                          int color, float depth, float pulse) {
        Minecraft minecraft = Minecraft.m_91087_();
        TextureAtlasSprite lava = minecraft.m_91289_().m_110907_().m_110882_(Blocks.f_49991_.m_49966_());
        // Texture alpha rises from 0.24 at depth 0 to 0.82 at depth 1; the 0.86 cap bounds it.
        float textureAlpha = Mth.m_14036_(0.24f + depth * 0.58f, 0.0f, 0.86f);
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0f, 0.34f + 0.18f * pulse, 0.08f, textureAlpha);
        int tile = 32;
        // Tiling starts one tile before 0 and ends one tile past each edge, so the whole screen is
        // covered whatever its size.
        for (int y = -tile; y < height + tile; y += tile) {
            for (int x = -tile; x < width + tile; x += tile) {
                graphics.m_280159_(x, y, 0, tile, tile, lava);
            }
        }
        // The shader colour is reset after the tiles, or the tint and alpha would carry over to
        // later GUI drawing.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        int washAlpha = Mth.m_14045_(Math.round(68f + depth * 125f), 0, 215);
        graphics.m_280509_(0, 0, width, height,
                (washAlpha << 24) | (color & 0x00FFFFFF));
        int coreAlpha = Mth.m_14045_(Math.round(depth * 82f * pulse), 0, 100);
        int marginX = Math.round(width * 0.12f);
        // The bright core is inset 12% horizontally and 10% vertically from each edge.
        int marginY = Math.round(height * 0.10f);
        graphics.m_280509_(marginX, marginY, width - marginX, height - marginY,
                (coreAlpha << 24) | 0x00FFF1BF);
    }
}
