// Stand-in for the game's HUD: keeps the title, subtitle and overlay message shown
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Gui {
    protected final Minecraft f_92986_;
    protected Component f_93001_;
    protected Component f_93002_;
    protected Component f_92990_;
    protected int f_92991_;

    public Gui(Minecraft minecraft) {
        this.f_92986_ = minecraft;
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
