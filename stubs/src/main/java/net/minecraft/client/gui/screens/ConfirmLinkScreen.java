// Stand-in for the game's open-link confirmation screen: keeps the link
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    private final String url;

    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        // The trusted flag is ignored: the title is always chat.link.confirmTrusted with yes/no
        // buttons, whereas Minecraft picks the title and buttons by it.
        super(callback, Component.m_237115_("chat.link.confirmTrusted"), Component.m_237113_(url),
                Component.m_237115_("gui.yes"), Component.m_237115_("gui.no"));
        this.url = url;
    }

    public String url() {
        return this.url;
    }
}
