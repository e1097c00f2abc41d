// Stand-in for the host mod's KiActionsNode radial node, named by this add-on's mixins
package com.dragonminez.client.gui.radial.nodes;

public class KiActionsNode {
}
