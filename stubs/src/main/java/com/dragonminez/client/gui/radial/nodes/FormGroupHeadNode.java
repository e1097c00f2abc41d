// Stand-in for the host mod's radial node heading a form group: race, group, head form and the child nodes under it, built when the node opens, the head's own form first
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.stats.StatsData;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class FormGroupHeadNode extends AbstractRadialNode {
    private final String race;
    private final String group;
    private final String form;
    private final boolean stack;
    private final List<RadialNode> children;

    public FormGroupHeadNode(String race, String group, String form, boolean stack, List<? extends RadialNode> children) {
        this.race = race;
        this.group = group;
        this.form = form;
        this.stack = stack;
        this.children = List.copyOf(children);
    }

    @Override
    public Component label(StatsData stats) {
        return Component.m_237115_("dmz.form." + this.group + "." + this.form);
    }

    @Override
    public ResourceLocation icon(StatsData stats) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/radial/forms/" + this.form + ".png");
    }

    @Override
    public String orderKey() {
        return (this.stack ? "stack:" : "group:") + this.group;
    }

    @Override
    public void onSelect(StatsData stats) {
        FormSelectNode.select(stats, this.group, this.form, this.stack);
    }

    @Override
    public List<RadialNode> children(StatsData stats) {
        List<RadialNode> built = buildChildren(stats);
        RadialNode own = new FormSelectNode(this.race, this.group, this.form, this.stack);
        if (built.isEmpty() || built.stream().anyMatch(node -> node.orderKey().equals(own.orderKey()))) return built;
        List<RadialNode> children = new ArrayList<>(List.of(own));
        children.addAll(built);
        return children;
    }

    private List<RadialNode> buildChildren(StatsData stats) {
        return this.children;
    }
}
