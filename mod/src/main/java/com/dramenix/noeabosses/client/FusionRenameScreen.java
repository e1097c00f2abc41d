/*
 * Shows a rename screen for a fusion with one text box plus Save and Cancel buttons. Save stays
 * enabled only while the bounded name is at least two characters long. Saving sends the bounded
 * name with a fresh client sequence number, then returns to the screen this one was opened from.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.V090Network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class FusionRenameScreen extends Screen {
    private final Screen parent;
    private final String initialName;
    private EditBox name;
    private Button saveButton;

    public FusionRenameScreen(Screen parent, String current) {
        super(Component.m_237113_("Rename Fusion"));
        this.parent = parent;
        // A null current name starts the box empty.
        this.initialName = current == null ? "" : current;
    }

    @Override
    protected void m_7856_() {
        int center = this.f_96543_ / 2;
        // If this method runs again after the box exists, the typed text is carried over instead
        // of being reset to initialName.
        String draft = this.name == null ? this.initialName : this.name.m_94155_();
        // The 200-wide box spans center-100 to center+100. Save (center-100, width 96) and Cancel
        // (center+4, width 96) below it fill the same span, with an 8-pixel gap between them.
        this.name = new EditBox(this.f_96547_, center - 100, this.f_96544_ / 2 - 16, 200, 20,
                Component.m_237113_("Fusion name"));
        this.name.m_94199_(32);
        this.name.m_94144_(draft);
        // The responder is attached after the initial text is set, so the updateSaveState call at
        // the end is what sets Save's starting state.
        this.name.m_94151_(value -> this.updateSaveState());
        this.m_142416_(this.name);

        this.saveButton = this.m_142416_(Button.m_253074_(
                        Component.m_237113_("Save"), button -> this.save())
                .m_252987_(center - 100, this.f_96544_ / 2 + 16, 96, 20).m_253136_());
        this.m_142416_(Button.m_253074_(
                        Component.m_237113_("Cancel"), button -> this.m_7379_())
                .m_252987_(center + 4, this.f_96544_ / 2 + 16, 96, 20).m_253136_());
        this.m_264313_(this.name);
        this.updateSaveState();
    }

    private void updateSaveState() {
        // saveButton is still null until it is built further down in the setup method.
        if (this.saveButton != null) {
            this.saveButton.f_93623_ = V090Data.boundedFusionName(
                    this.name.m_94155_()).length() >= 2;
        }
    }

    private void save() {
        // The two-character rule is checked again here, and the value sent is boundedFusionName's
        // result, not the raw text in the box.
        String clean = V090Data.boundedFusionName(this.name.m_94155_());
        if (clean.length() < 2) {
            return;
        }
        V090Network.renameFusion(clean, V090ClientState.nextSequence());
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_,
                this.f_96543_ / 2, this.f_96544_ / 2 - 45, 0xFFFFFF);
        graphics.m_280137_(this.f_96547_,
                "This name is remembered for this exact Fusion recipe.",
                this.f_96543_ / 2, this.f_96544_ / 2 - 32, 0xA8E8FF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Both Cancel and a successful save go back to parent through here.
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
