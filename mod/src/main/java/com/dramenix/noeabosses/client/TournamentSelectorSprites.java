/*
 * Holds the tournament selector's texture locations, along with helpers that pick stage and badge
 * textures, derive grayscale fighter icons, and draw textures stretched or centred into boxes.
 * Every selector constant is built by sprite, so they all live under one folder. blitPortrait
 * checks that the texture exists and sizes a centred square before delegating to blitScaled, which
 * does the scaled draw.
 */
package com.dramenix.noeabosses.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Logical UI sprite locations and drawing helpers for the tournament selector. */
final class TournamentSelectorSprites {
    static final ResourceLocation BACKING_PANEL = sprite("backing_panel");
    static final ResourceLocation CHARACTER_PANEL_FFA = sprite("character_panel_ffa");
    static final ResourceLocation CHARACTER_PANEL_TEAM = sprite("character_panel_team");
    static final ResourceLocation CHARACTER_ROW = sprite("character_row");
    static final ResourceLocation CHARACTER_ADD_SLOT = sprite("character_addslot");
    static final ResourceLocation CHARACTER_BLURRED = sprite("characterslot_blurred");
    static final ResourceLocation CHARACTER_SLOT_MISSING = sprite("character_slot_missingtexture");
    static final ResourceLocation SELECTION_SLOT = sprite("selection_slot");
    static final ResourceLocation UNSELECTED_SLOT = sprite("unselected_slot");
    static final ResourceLocation SELECTION_SLOT_MISSING = sprite("selection_character_slot_missingtexture");
    static final ResourceLocation ADD_TEAM = sprite("add_team_button");
    static final ResourceLocation CHANGE_MODE = sprite("changemode_button");
    static final ResourceLocation TEAM_BUTTONS = sprite("team_added_buttons");
    static final ResourceLocation MODE_VALUE_BLANK = sprite("mode_value_blank");
    static final ResourceLocation TEAM_BUTTON_BLANK = sprite("team_button_blank");
    static final ResourceLocation PLUS = sprite("plus");
    static final ResourceLocation SLIDER_SIDE = sprite("slider_side");
    static final ResourceLocation SLIDER_TALL = sprite("slider_tall");
    static final ResourceLocation MODE_FFA = sprite("gamemode_button_ffa");
    static final ResourceLocation MODE_TEAM = sprite("gamemode_button_team_battle");
    static final ResourceLocation NAMEBAR = sprite("namebar");

    /**
     * Stage textures with their per-stage values; stage() wraps any index into this array, so its
     * length sets the cycle.
     */
    private static final StageSprite[] STAGES = {
        new StageSprite(sprite("stage1"), 356, 72),
        new StageSprite(sprite("stage2"), 360, 92),
        new StageSprite(sprite("stage3"), 361, 72),
    };

    private TournamentSelectorSprites() {}

    /**
     * Null is handled up front and returns false without asking the client; otherwise the result
     * is true only when the client finds a resource at that location.
     */
    static boolean isAvailable(ResourceLocation texture) {
        return texture != null && Minecraft.m_91087_().m_91098_().m_213713_(texture).isPresent();
    }

    /**
     * Keeps the namespace and only the last path segment, so a path ending in fighters/icon.png
     * becomes textures/gui/tournament/fighters/grayscale/icon.png; a path with no slash is used
     * whole. Whether the result exists is not checked.
     */
    static ResourceLocation grayscale(ResourceLocation icon) {
        if (icon == null) {
            return null;
        }
        String path = icon.m_135815_();
        int slash = path.lastIndexOf('/');
        String file = slash < 0 ? path : path.substring(slash + 1);
        return ResourceLocation.fromNamespaceAndPath(icon.m_135827_(),
                "textures/gui/tournament/fighters/grayscale/" + file);
    }

    static StageSprite stage(int index) {
        // floorMod keeps the result in 0..2 for negative indexes too, so -1 gives stage3 and 3
        // gives stage1.
        return STAGES[Math.floorMod(index, STAGES.length)];
    }

    static int stageCount() {
        return STAGES.length;
    }

    static void blitScaled(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height,
                           int sourceWidth, int sourceHeight) {
        // Non-positive sizes draw nothing, which also avoids a zero or negative scale.
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0F);
        // The whole sourceWidth × sourceHeight image is drawn at 0,0 under a scale of
        // width/sourceWidth by height/sourceHeight, so it lands in the width × height box at x, y;
        // for example, 512 drawn into 64 scales by 0.125.
        graphics.m_280168_().m_85841_((float) width / sourceWidth, (float) height / sourceHeight, 1F);
        graphics.m_280163_(texture, 0, 0, 0F, 0F, sourceWidth, sourceHeight, sourceWidth, sourceHeight);
        graphics.m_280168_().m_85849_();
    }

    static void blitPortrait(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height) {
        blitPortrait(graphics, texture, x, y, width, height, 1.65F);
    }

    static void blitNaturalPortrait(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height) {
        blitPortrait(graphics, texture, x, y, width, height, 1F);
    }

    /**
     * Sizes a square from the box's shorter side times scale and centres it on the box. For a 40 ×
     * 30 box at 1.65 the side is round(49.5) = 50, placed at x - 5, y - 10, so it overhangs the
     * box; the natural variant at 1 gives 30, centred at x + 5.
     */
    private static void blitPortrait(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width,
                                     int height, float scale) {
        if (!isAvailable(texture) || width <= 0 || height <= 0) {
            return;
        }
        int portrait = Math.max(1, Math.round(Math.min(width, height) * scale));
        int portraitX = x + (width - portrait) / 2;
        int portraitY = y + (height - portrait) / 2;
        // The region set here is the box inset by one pixel on each side, and the finally call
        // runs even if drawing throws, which keeps the two calls paired.
        graphics.m_280588_(x + 1, y + 1, x + width - 1, y + height - 1);
        try {
            // Portrait textures are treated as 512 × 512 sources whatever their real size.
            blitScaled(graphics, texture, portraitX, portraitY, portrait, portrait, 512, 512);
        } finally {
            graphics.m_280618_();
        }
    }

    static ResourceLocation selectedBadge(int selection) {
        // Zero or negative selections use the plain selected_icon, and others append the number,
        // so 2 gives selected_icon2. Whether the result exists is not checked.
        return sprite(selection <= 0 ? "selected_icon" : "selected_icon" + selection);
    }

    private static ResourceLocation sprite(String name) {
        return ResourceLocation.fromNamespaceAndPath(
                "noeabosses", "textures/gui/tournament/selector/" + name + ".png");
    }

    /**
     * Per-stage values from the STAGES table; this class stores the source height and design
     * offset but does not read them.
     */
    record StageSprite(ResourceLocation texture, int sourceHeight, int designYOffset) {}
}
