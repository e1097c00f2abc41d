// Stand-in for the host mod's NPC placement manager, named by this add-on's mixins
package com.dragonminez.server.world.npc;

public class NPCPlacementManager {
}
