// Stand-in for the host mod's techniques menu: the eight technique slots, each drawn with the technique it holds, the unlocked techniques, one button each that equips it into the chosen slot, and the way to the technique creator
package com.dragonminez.client.gui.techniques;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.network.C2S.TechniqueSlotC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.dragonminez.common.stats.techniques.Techniques;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TechniquesMenuScreen extends BaseMenuScreen {
    private final Button[] slots = new Button[Techniques.SLOT_COUNT];
    private int chosenSlot;

    public TechniquesMenuScreen() {
        super(Component.m_237115_("gui.dragonminez.techniques"));
    }

    private Techniques techniques() {
        return StatsProvider.get(StatsCapability.INSTANCE, this.minecraft.f_91074_).map(stats -> stats.getTechniques()).orElse(null);
    }

    @Override
    protected void init() {
        Techniques techniques = techniques();
        if (techniques == null) return;
        for (int slot = 0; slot < Techniques.SLOT_COUNT; slot++) {
            int chosen = slot;
            this.slots[slot] = addRenderableWidget(Button.m_253074_(Component.m_237110_("gui.dragonminez.techniques.slot", slot + 1), button -> choose(chosen))
                    .m_252794_(20, 30 + slot * 22).m_253046_(120, 20).m_253136_());
        }
        int y = 8;
        for (TechniqueData technique : techniques.getUnlockedTechniques().values()) {
            String name = technique.getName().isEmpty() ? technique.getId() : technique.getName();
            addRenderableWidget(Button.m_253074_(Component.m_237113_(name),
                    button -> NetworkHandler.sendToServer(new TechniqueSlotC2S(this.chosenSlot, technique.getId())))
                    .m_252794_(this.width - 160, y += 22).m_253046_(140, 20).m_253136_());
        }
        addRenderableWidget(Button.m_253074_(Component.m_237115_("gui.dragonminez.techniques.creator"), button -> this.minecraft.m_91152_(new TechniqueCreatorScreen()))
                .m_252794_(this.width / 2 - 70, this.height - 30).m_253046_(140, 20).m_253136_());
        choose(0);
    }

    private void choose(int slot) {
        this.chosenSlot = slot;
        for (int each = 0; each < Techniques.SLOT_COUNT; each++) this.slots[each].f_93623_ = each != slot;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Techniques techniques = techniques();
        if (techniques != null) {
            for (int slot = 0; slot < Techniques.SLOT_COUNT; slot++) {
                TechniqueData equipped = techniques.getUnlockedTechniques().get(techniques.getEquippedSlots()[slot]);
                if (equipped != null) graphics.m_280488_(this.font, equipped.getName().isEmpty() ? equipped.getId() : equipped.getName(), 146, 36 + slot * 22, 0xFFFFFF);
            }
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
