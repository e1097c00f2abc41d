// Stand-in for the host mod's form radial node: selects one form of a group
package com.dragonminez.client.gui.radial.nodes;

import java.util.List;

public class FormSelectNode extends FormGroupHeadNode {
    public FormSelectNode(String race, String group, String form, boolean stack) {
        super(race, group, form, stack, List.of());
    }
}
