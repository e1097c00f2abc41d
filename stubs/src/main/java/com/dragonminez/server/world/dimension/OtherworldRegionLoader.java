// Stand-in for the host mod's otherworld region loader, named by this add-on's mixins
package com.dragonminez.server.world.dimension;

public class OtherworldRegionLoader {
}
