// Stand-in for the host mod's NPC placement manager: a class this add-on's mixins name, holding nothing
package com.dragonminez.server.world.npc;

public class NPCPlacementManager {
}
