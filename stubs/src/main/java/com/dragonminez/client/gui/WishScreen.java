// Stand-in for the host mod's wish screen: the wishes a dragon grants, one button each that asks the dragon for it
package com.dragonminez.client.gui;

import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.network.NetworkHandler;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class WishScreen extends Screen {
    private final String dragonType;

    public WishScreen(String dragonType) {
        super(Component.m_237115_("gui.dragonminez.wish." + dragonType));
        this.dragonType = dragonType;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.m_253074_(Component.m_237115_("wish.dragonminez.recustomize"), button -> {
            NetworkHandler.sendToServer(new GrantWishC2S(this.dragonType, "recustomize"));
            this.m_7379_();
        }).m_252794_(this.width / 2 - 70, 40).m_253046_(140, 20).m_253136_());
    }
}
