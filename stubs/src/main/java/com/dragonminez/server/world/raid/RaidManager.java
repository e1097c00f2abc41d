// Stand-in for the host mod's raid manager, named by this add-on's mixins
package com.dragonminez.server.world.raid;

public class RaidManager {
}
