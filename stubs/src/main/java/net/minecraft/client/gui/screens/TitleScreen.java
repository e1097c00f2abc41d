// Stand-in for the game's title screen: keeps its panorama and logo, and renders the panorama behind its widgets
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LogoRenderer;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class TitleScreen extends Screen {
    public static final CubeMap f_96716_ = new CubeMap(new ResourceLocation("textures/gui/title/background/panorama"));
    private final PanoramaRenderer f_96729_ = new PanoramaRenderer(f_96716_);
    private final LogoRenderer f_263781_;
    private final boolean fading;

    public TitleScreen() {
        this(false);
    }

    public TitleScreen(boolean fading) {
        this(fading, null);
    }

    public TitleScreen(boolean fading, LogoRenderer logoRenderer) {
        super(Component.m_237115_("narrator.screen.title"));
        this.fading = fading;
        this.f_263781_ = logoRenderer == null ? new LogoRenderer(false) : logoRenderer;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Opacity is always 1 and fading is ignored; Minecraft fades the panorama in over the
        // first second when fading is set.
        this.f_96729_.m_110003_(partialTick, 1.0F);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
