// Stand-in for the host mod's technique import: the shared ki attack pasted as its saved data, which a button asks the server to learn
package com.dragonminez.client.gui.techniques;

import com.dragonminez.common.network.C2S.ImportTechniqueC2S;
import com.dragonminez.common.network.NetworkHandler;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;

public class TechniqueImportScreen extends Screen {
    private EditBox shared;

    public TechniqueImportScreen() {
        super(Component.m_237115_("gui.dragonminez.techniques.import"));
    }

    @Override
    protected void init() {
        this.shared = addRenderableWidget(new EditBox(this.font, this.width / 2 - 120, 20, 240, 20, Component.m_237115_("gui.dragonminez.techniques.shared")));
        this.shared.m_94199_(4096);
        addRenderableWidget(Button.m_253074_(Component.m_237115_("gui.dragonminez.techniques.learn"), button -> {
            CompoundTag technique;
            try {
                technique = TagParser.m_129359_(this.shared.m_94155_());
            } catch (IllegalArgumentException unreadable) {
                return;
            }
            NetworkHandler.sendToServer(new ImportTechniqueC2S(technique));
            this.m_7379_();
        }).m_252794_(this.width / 2 - 70, 48).m_253046_(140, 20).m_253136_());
    }
}
