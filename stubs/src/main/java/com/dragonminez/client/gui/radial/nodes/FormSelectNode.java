// Stand-in for the host mod's form radial node: selects one form of a group, on this client and on the server
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.common.network.C2S.SelectFormC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsData;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class FormSelectNode extends AbstractRadialNode {
    private final String race;
    private final String group;
    private final String form;
    private final boolean stack;

    public FormSelectNode(String race, String group, String form, boolean stack) {
        this.race = race;
        this.group = group;
        this.form = form;
        this.stack = stack;
    }

    static void select(StatsData stats, String group, String form, boolean stack) {
        if (stack) {
            stats.getCharacter().setSelectedStackFormGroup(group);
            stats.getCharacter().setSelectedStackForm(form);
        } else {
            stats.getCharacter().setSelectedFormGroup(group);
            stats.getCharacter().setSelectedForm(form);
        }
        NetworkHandler.sendToServer(new SelectFormC2S(group, form, stack));
    }

    @Override
    public Component label(StatsData stats) {
        return Component.m_237115_("dmz.form." + this.group + "." + this.form);
    }

    @Override
    public ResourceLocation icon(StatsData stats) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/radial/forms/" + this.form + ".png");
    }

    /** The colour the icon is drawn in; -1 draws it as it is. */
    public int iconTint(StatsData stats) {
        return -1;
    }

    @Override
    public String orderKey() {
        return "form:" + this.group + ":" + this.form;
    }

    @Override
    public void onSelect(StatsData stats) {
        select(stats, this.group, this.form, this.stack);
    }
}
