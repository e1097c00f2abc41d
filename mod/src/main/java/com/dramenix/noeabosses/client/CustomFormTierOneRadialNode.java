/*
 * Radial menu group head for a race's created forms, holding the tier-two created-form selector as
 * its only child when requested.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.client.gui.radial.nodes.FormGroupHeadNode;

import java.util.List;

public final class CustomFormTierOneRadialNode extends FormGroupHeadNode {
    public CustomFormTierOneRadialNode(String race, boolean includeTierTwo) {
        super(race, "createdforms", "createdform", false,
                includeTierTwo ? List.of(new CustomFormTierTwoRadialNode(race)) : List.of());
    }
}
