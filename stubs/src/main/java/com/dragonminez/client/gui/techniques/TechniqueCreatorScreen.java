// Stand-in for the host mod's technique creator: the new ki attack's name, one button a kind that asks the server to create it, and the way to import a shared one
package com.dragonminez.client.gui.techniques;

import com.dragonminez.common.network.C2S.CreateTechniqueC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.techniques.KiAttackData;
import java.util.Locale;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class TechniqueCreatorScreen extends Screen {
    private EditBox name;

    public TechniqueCreatorScreen() {
        super(Component.m_237115_("gui.dragonminez.techniques.creator"));
    }

    @Override
    protected void init() {
        this.name = addRenderableWidget(new EditBox(this.font, this.width / 2 - 70, 20, 140, 20, Component.m_237115_("gui.dragonminez.techniques.name")));
        this.name.m_94199_(64);
        int y = 20;
        for (KiAttackData.KiType kind : KiAttackData.KiType.values()) {
            addRenderableWidget(Button.m_253074_(Component.m_237115_("gui.dragonminez.techniques.create." + kind.name().toLowerCase(Locale.ROOT)), button -> {
                NetworkHandler.sendToServer(new CreateTechniqueC2S(this.name.m_94155_(), kind));
                this.m_7379_();
            }).m_252794_(this.width / 2 - 70, y += 24).m_253046_(140, 20).m_253136_());
        }
        addRenderableWidget(Button.m_253074_(Component.m_237115_("gui.dragonminez.techniques.import"),
                button -> this.minecraft.m_91152_(new TechniqueImportScreen())).m_252794_(this.width / 2 - 70, y + 24).m_253046_(140, 20).m_253136_());
    }
}
