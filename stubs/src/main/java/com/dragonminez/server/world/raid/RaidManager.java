// Stand-in for the host mod's raid manager: a class this add-on's mixins name, holding nothing
package com.dragonminez.server.world.raid;

public class RaidManager {
}
