// Stand-in for the host mod's utility menu: the slots added to it and the player's form categories, each a button labelled as it is drawn; a category opens its forms in a panel, a click selects a slot or form, a right click a slot's other use
package com.dragonminez.client.gui;

import com.dragonminez.client.gui.radial.IUtilityMenuSlotAdapter;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.radial.nodes.RadialForms;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class UtilityMenuScreen extends Screen {
    private static final List<IUtilityMenuSlot> SLOTS = new ArrayList<>();
    private final Map<AbstractWidget, RadialNode> entries = new LinkedHashMap<>();
    private final Map<AbstractWidget, RadialNode> panel = new LinkedHashMap<>();
    private List<RadialNode> panelNodes = List.of();

    public UtilityMenuScreen() {
        super(Component.m_237115_("gui.dragonminez.utility_menu"));
    }

    public static void addMenuSlot(IUtilityMenuSlot slot) {
        SLOTS.add(slot);
    }

    private StatsData stats() {
        return StatsProvider.get(StatsCapability.INSTANCE, this.minecraft.f_91074_).orElse(null);
    }

    @Override
    protected void init() {
        this.entries.clear();
        this.panel.clear();
        List<RadialNode> nodes = new ArrayList<>();
        for (int index = 0; index < SLOTS.size(); index++) nodes.add(new IUtilityMenuSlotAdapter(SLOTS.get(index), "slot" + index));
        nodes.addAll(RadialForms.root(stats()));
        int y = 20;
        for (RadialNode node : nodes) this.entries.put(addButton(node, 20, y += 24), node);
        y = 20;
        for (RadialNode node : this.panelNodes) this.panel.put(addButton(node, 140, y += 24), node);
    }

    private AbstractWidget addButton(RadialNode node, int x, int y) {
        return addRenderableWidget(Button.m_253074_(Component.m_237119_(), button -> open(node, false)).m_252794_(x, y).m_253046_(110, 20).m_253136_());
    }

    /** A node with children shows them in the panel; any other is selected, the slot's other use on a right click. */
    private void open(RadialNode node, boolean rightClick) {
        StatsData stats = stats();
        List<RadialNode> children = node.children(stats);
        if (!children.isEmpty()) {
            this.panelNodes = children;
            m_232761_();
        } else if (rightClick && node instanceof IUtilityMenuSlotAdapter) {
            node.onSelect(stats);
        } else if (!rightClick) {
            node.onSelect(stats);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        List<Map.Entry<AbstractWidget, RadialNode>> shown = new ArrayList<>(this.entries.entrySet());
        shown.addAll(this.panel.entrySet());
        for (Map.Entry<AbstractWidget, RadialNode> entry : shown) {
            if (entry.getKey().m_5953_(mouseX, mouseY) && (button == 0 || button == 1)) {
                open(entry.getValue(), button == 1);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        StatsData stats = stats();
        this.entries.forEach((button, node) -> drawLabel(graphics, button, node, stats));
        drawPanel(graphics, stats);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawLabel(GuiGraphics graphics, AbstractWidget button, RadialNode node, StatsData stats) {
        Component label = node.label(stats);
        button.m_93666_(label);
        graphics.m_280653_(this.font, label, button.getX() + 55, button.getY() + 6, 0xFFFFFF);
    }

    private void drawPanel(GuiGraphics graphics, StatsData stats) {
        for (Map.Entry<AbstractWidget, RadialNode> entry : this.panel.entrySet()) {
            Component label = entry.getValue().label(stats);
            entry.getKey().m_93666_(label);
            graphics.m_280653_(this.font, label, entry.getKey().getX() + 55, entry.getKey().getY() + 6, 0xFFFFFF);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
