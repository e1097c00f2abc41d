// Stand-in for the host mod's training point events: a class this add-on's mixins name, holding nothing
package com.dragonminez.server.events.players;

public class TPGainEvents {
}
