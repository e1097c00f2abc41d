// Stand-in for the game's title logo renderer: draws nothing
package net.minecraft.client.gui.components;

public class LogoRenderer {
    private final boolean keepLogoThroughFade;

    public LogoRenderer(boolean keepLogoThroughFade) {
        this.keepLogoThroughFade = keepLogoThroughFade;
    }
}
