// Stand-in for the host mod's ActionsNode radial node: a class this add-on's mixins name, holding nothing
package com.dragonminez.client.gui.radial.nodes;

public class ActionsNode {
}
