// Stand-in for the game's HUD: keeps the title, subtitle and overlay message shown, and puts the crosshair and the player's hearts up (drawing nothing)
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

public class Gui {
    private static final ResourceLocation ICONS = new ResourceLocation("textures/gui/icons.png");
    protected final Minecraft f_92986_;
    protected Component f_93001_;
    protected Component f_93002_;
    protected Component f_92990_;
    protected int f_92991_;

    public Gui(Minecraft minecraft) {
        this.f_92986_ = minecraft;
    }

    /** renderCrosshair: in first person, the crosshair icon in the middle of the screen. */
    public void m_280130_(GuiGraphics graphics) {
        if (!this.f_92986_.f_91066_.m_92176_().m_90612_()) return;
        graphics.m_280163_(ICONS, (graphics.m_280182_() - 15) / 2, (graphics.m_280206_() - 15) / 2, 0, 0, 15, 15, 256, 256);
    }

    /** renderPlayerHealth: the hearts of the client's player above the hotbar. */
    public void m_280173_(GuiGraphics graphics) {
        Player player = this.f_92986_.f_91074_;
        if (player == null) return;
        int health = Mth.m_14165_(player.m_21223_());
        int x = this.f_92986_.m_91268_().m_85445_() / 2 - 91;
        int y = this.f_92986_.m_91268_().m_85446_() - 39;
        m_168688_(graphics, player, x, y, 10, -1, player.m_21233_(), health, health, Mth.m_14165_(player.m_6103_()), false);
    }

    /** renderHearts: one heart for each two points of maximum health and of absorption, ten to a row; drawn as nothing. */
    protected void m_168688_(GuiGraphics graphics, Player player, int x, int y, int rowHeight, int regen, float maxHealth,
            int health, int lastHealth, int absorption, boolean highlight) {
        int hearts = Mth.m_14165_(maxHealth / 2.0D) + Mth.m_14165_(absorption / 2.0D);
        for (int heart = hearts - 1; heart >= 0; heart--) {
            graphics.m_280163_(ICONS, x + heart % 10 * 8, y - heart / 10 * rowHeight, 16, 0, 9, 9, 256, 256);
        }
    }

    public void m_93063_(Component message, boolean animate) {
        this.f_92990_ = message;
        this.f_92991_ = 60;
    }

    public void m_168711_(Component title) {
        this.f_93001_ = title;
    }

    public void m_168713_(Component subtitle) {
        this.f_93002_ = subtitle;
    }

    public Component title() {
        return this.f_93001_;
    }

    public Component subtitle() {
        return this.f_93002_;
    }

    public Component overlayMessage() {
        return this.f_92990_;
    }
}
