// Stand-in for the host mod's first-person hand renderer, named by this add-on's mixins
package com.dragonminez.client.render;

public class DMZRenderHand {
}
