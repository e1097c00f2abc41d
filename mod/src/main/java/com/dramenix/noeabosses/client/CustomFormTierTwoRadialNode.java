/*
 * Radial menu selector for a race's second created-form entry inside the createdforms group.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.client.gui.radial.nodes.FormSelectNode;

public final class CustomFormTierTwoRadialNode extends FormSelectNode {
    public CustomFormTierTwoRadialNode(String race) {
        super(race, "createdforms", "createdform2", false);
    }
}
