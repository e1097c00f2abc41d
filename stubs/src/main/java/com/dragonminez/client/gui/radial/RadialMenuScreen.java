// Stand-in for the host mod's radial menu: the wheel's nodes shown as buttons; a node with children opens them, any other node is selected and the wheel closes
package com.dragonminez.client.gui.radial;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RadialMenuScreen extends Screen {
    private List<RadialNode> nodes;

    public RadialMenuScreen(Component title, List<RadialNode> nodes) {
        super(title);
        this.nodes = nodes;
    }

    private StatsData stats() {
        return StatsProvider.get(StatsCapability.INSTANCE, this.minecraft.f_91074_).orElse(null);
    }

    @Override
    protected void init() {
        StatsData stats = stats();
        int slot = 0;
        for (RadialNode node : this.nodes) {
            if (!node.visible(stats)) continue;
            double angle = 2 * Math.PI * slot++ / this.nodes.size();
            addRenderableWidget(Button.m_253074_(node.label(stats), button -> open(node))
                    .m_252794_(this.width / 2 + (int) (60 * Math.sin(angle)) - 40, this.height / 2 - (int) (60 * Math.cos(angle)) - 10)
                    .m_253046_(80, 20).m_253136_());
        }
    }

    private void open(RadialNode node) {
        StatsData stats = stats();
        List<RadialNode> children = node.children(stats);
        if (!children.isEmpty()) {
            this.nodes = children;
            m_232761_();
            return;
        }
        node.onSelect(stats);
        if (this.minecraft.f_91080_ == this) onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
