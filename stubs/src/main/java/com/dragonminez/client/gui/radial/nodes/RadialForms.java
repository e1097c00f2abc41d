// Stand-in for the host mod's radial form nodes builder, named by this add-on's mixins
package com.dragonminez.client.gui.radial.nodes;

public class RadialForms {
}
