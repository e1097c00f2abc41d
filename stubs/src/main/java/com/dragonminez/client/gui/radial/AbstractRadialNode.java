// Stand-in for the host mod's radial menu node base: icon lookup by name and the toggle sound, which plays nothing here
package com.dragonminez.client.gui.radial;

import net.minecraft.resources.ResourceLocation;

public abstract class AbstractRadialNode implements RadialNode {
    protected ResourceLocation icon(String name) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/radial/" + name + ".png");
    }

    protected void playToggle(boolean on) {
    }
}
