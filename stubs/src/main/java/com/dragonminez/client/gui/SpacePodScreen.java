// Stand-in for the host mod's space pod destination screen: one button a destination, which asks the server to fly the pod there
package com.dragonminez.client.gui;

import com.dragonminez.common.network.C2S.TravelToPlanetC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SpacePodScreen extends Screen {
    public SpacePodScreen() {
        super(Component.m_237115_("gui.dragonminez.spacepod"));
    }

    /** The destinations of the single-player session's own server; the server checks each one's unlock rule. */
    @Override
    protected void init() {
        int y = 20;
        for (SpacePodDestinationDefinition destination : SpacePodDestinationRegistry.getServerDestinations()) {
            Component name = destination.translate() ? Component.m_237115_(destination.name()) : Component.m_237113_(destination.name());
            addRenderableWidget(Button.m_253074_(name, button -> {
                NetworkHandler.sendToServer(new TravelToPlanetC2S(destination.id()));
                this.m_7379_();
            }).m_252794_(this.width / 2 - 70, y += 24).m_253046_(140, 20).m_253136_());
        }
    }
}
