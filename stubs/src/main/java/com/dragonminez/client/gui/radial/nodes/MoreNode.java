// Stand-in for the host mod's radial "more" node: a category holding further options
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.stats.StatsData;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class MoreNode extends AbstractRadialNode {
    private final String categoryKey;
    private final List<RadialNode> options;

    public MoreNode(String categoryKey, List<? extends RadialNode> options) {
        this.categoryKey = categoryKey;
        this.options = List.copyOf(options);
    }

    public String categoryKey() {
        return this.categoryKey;
    }

    public List<RadialNode> options() {
        return this.options;
    }

    @Override
    public Component label(StatsData stats) {
        return Component.m_237115_("dmz.radial." + this.categoryKey);
    }

    @Override
    public ResourceLocation icon(StatsData stats) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/radial/more.png");
    }

    @Override
    public String orderKey() {
        return "more:" + this.categoryKey;
    }

    @Override
    public void onSelect(StatsData stats) {
    }

    @Override
    public List<RadialNode> children(StatsData stats) {
        return this.options;
    }
}
