// Stand-in for the host mod's otherworld region loader: a class this add-on's mixins name, holding nothing
package com.dragonminez.server.world.dimension;

public class OtherworldRegionLoader {
}
