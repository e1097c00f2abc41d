// Stand-in for the host mod's first-person hand renderer: a class this add-on's mixins name, holding nothing
package com.dragonminez.client.render;

public class DMZRenderHand {
}
