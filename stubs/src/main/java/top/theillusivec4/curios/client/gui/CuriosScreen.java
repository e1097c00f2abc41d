// Stand-in for Curios' inventory screen: a button for each of the player's curio slots, labelled with its identifier and drawn with what it holds; a click puts the stack in the main hand in that slot, or takes back the one it holds
package top.theillusivec4.curios.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.common.network.CuriosNetwork;

/**
 * Curios' screen is an inventory container with item slots; here each curio slot is a plain button
 * that sends a click to the server.
 */
public class CuriosScreen extends Screen {
    private final List<Button> slots = new ArrayList<>();

    public CuriosScreen() {
        super(Component.m_237115_("curios.screen.title"));
    }

    @Override
    protected void init() {
        this.slots.clear();
        int y = 30;
        for (Map.Entry<String, Integer> type : CuriosApi.getPlayerSlots().entrySet()) {
            for (int index = 0; index < type.getValue(); index++, y += 24) {
                String identifier = type.getKey();
                int slot = index;
                String label = type.getValue() > 1 ? identifier + " " + (index + 1) : identifier;
                this.slots.add(addRenderableWidget(Button.m_253074_(Component.m_237113_(label),
                        button -> CuriosNetwork.INSTANCE.sendToServer(new CuriosNetwork.ClickSlot(identifier, slot)))
                        .m_252794_(this.width / 2 - 100, y).m_253046_(80, 20).m_253136_()));
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int shown = 0;
        for (Map.Entry<String, Integer> type : CuriosApi.getPlayerSlots().entrySet()) {
            for (int index = 0; index < type.getValue(); index++, shown++) {
                int slotIndex = index;
                ItemStack worn = CuriosApi.getCuriosInventory(this.minecraft.f_91074_).resolve()
                        .flatMap(curios -> curios.findCurio(type.getKey(), slotIndex)).map(SlotResult::stack).orElse(ItemStack.f_41583_);
                Button slot = this.slots.get(shown);
                graphics.m_280614_(this.font, worn.m_41619_() ? Component.m_237115_("curios.slot.empty") : worn.m_41786_(),
                        slot.m_252754_() + slot.m_5711_() + 8, slot.m_252907_() + 6, 0xFFFFFF, true);
            }
        }
    }
}
