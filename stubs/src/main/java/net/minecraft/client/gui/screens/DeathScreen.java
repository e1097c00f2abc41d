// Stand-in for the game's death screen: keeps its cause of death and shows the respawn button
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    private final Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.m_237115_(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    /** init: the respawn button asks the server for a new body and closes the screen. */
    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_("deathScreen.respawn"), button -> {
            this.f_96541_.f_91074_.m_7583_();
            this.f_96541_.m_91152_(null);
        }).m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ / 4 + 72, 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (this.causeOfDeath != null) graphics.m_280653_(this.f_96547_, this.causeOfDeath, this.f_96543_ / 2, 85, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public Component causeOfDeath() {
        return this.causeOfDeath;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
