/*
 * Shows the Super Shenron wish choice for one entity id, with Shenron's picture on the right and a
 * button panel on the left. Each of the five wish buttons sends its index from 0 to 4 through
 * DeepSpaceNetwork.chooseSuperShenronWish and closes the screen. Cancel or any other close sends
 * -1. The responseSent flag makes sure exactly one answer is sent per screen. Layout uses fixed
 * coordinates in the 630 by 264 space given to FittedScreen.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class SuperShenronWishScreen extends FittedScreen {
    private static final int SOURCE_SIZE = 1254;
    private static final ResourceLocation PREVIEW = SuperShenronRenderer.TEXTURE;
    private final int entityId;
    /**
     * Set before any message is sent, so a later close cannot send a second answer.
     */
    private boolean responseSent;

    private SuperShenronWishScreen(int entityId) {
        super(Component.m_237115_("screen.noeabosses.super_shenron.title"), 630, 264);
        this.entityId = entityId;
    }

    public static void open(int entityId) {
        Minecraft.m_91087_().m_91152_(new SuperShenronWishScreen(entityId));
    }

    @Override
    protected void initPanel() {
        // Buttons are 270 wide and start 135 left of the fixed centre of 155, which keeps them
        // inside the 300-wide panel drawn in renderPanel.
        int center = panelCenter();
        int left = center - 135;
        int top = 57;
        m_142416_(Button.m_253074_(Component.m_237115_("screen.noeabosses.super_shenron.immortality"),
                        button -> choose(0))
                .m_252987_(left, top, 270, 24).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.noeabosses.super_shenron.release_cap"),
                        button -> choose(1))
                .m_252987_(left, top + 30, 270, 24).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.noeabosses.super_shenron.mastery"),
                        button -> choose(2))
                .m_252987_(left, top + 60, 270, 24).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.noeabosses.super_shenron.waifu"),
                        button -> choose(3))
                .m_252987_(left, top + 90, 270, 24).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Glind body wish..."),
                        button -> choose(4))
                .m_252987_(left, top + 120, 270, 24).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> m_7379_())
                .m_252987_(left + 65, top + 150, 140, 20).m_253136_());
    }

    /**
     * The flag is set before closing. The close is made through super, which skips the override
     * that would otherwise send -1.
     */
    private void choose(int wish) {
        responseSent = true;
        DeepSpaceNetwork.chooseSuperShenronWish(entityId, wish);
        super.m_7379_();
    }

    /**
     * Covers every close path that does not go through choose, so the entity always gets an
     * answer, -1 meaning no wish.
     */
    @Override
    public void m_7379_() {
        if (!responseSent) {
            responseSent = true;
            DeepSpaceNetwork.chooseSuperShenronWish(entityId, -1);
        }
        super.m_7379_();
    }

    @Override
    protected void renderPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int center = panelCenter();
        // The preview is centred at 475 by 132, to the right of the panel, and is 306 units
        // across.
        drawShenronPreview(graphics, 475, 132, 306);
        int panelLeft = center - 150;
        int panelTop = 4;
        // The panel spans 300 by 244, centred on panelCenter; title and subtitle are centred 14
        // and 34 below its top.
        graphics.m_280509_(panelLeft, panelTop, panelLeft + 300, panelTop + 244, 0xD40A0715);
        graphics.m_280637_(panelLeft, panelTop, 300, 244, 0xFFFFC83D);
        graphics.m_280653_(f_96547_, f_96539_, center, panelTop + 14, 0xFFFFD95A);
        graphics.m_280653_(f_96547_, Component.m_237115_("screen.noeabosses.super_shenron.subtitle"),
                center, panelTop + 34, 0xFFFFFFFF);
    }

    private int panelCenter() {
        return 155;
    }

    private static void drawShenronPreview(GuiGraphics graphics, int centerX, int centerY,
                                           int size) {
        // The full 1254-pixel texture is drawn at its own size and scaled down; 306 over 1254 is
        // about 0.244.
        float scale = size / (float) SOURCE_SIZE;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX - size * 0.5F, centerY - size * 0.5F, 20.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280163_(PREVIEW, 0, 0, 0.0F, 0.0F,
                SOURCE_SIZE, SOURCE_SIZE, SOURCE_SIZE, SOURCE_SIZE);
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
