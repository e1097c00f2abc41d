// Stand-in for the host mod's combat events, named by this add-on's mixins
package com.dragonminez.server.events.players.combat;

public class CombatEvent {
}
