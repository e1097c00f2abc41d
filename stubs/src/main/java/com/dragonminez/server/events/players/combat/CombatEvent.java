// Stand-in for the host mod's combat events: a class this add-on's mixins name, holding nothing
package com.dragonminez.server.events.players.combat;

public class CombatEvent {
}
