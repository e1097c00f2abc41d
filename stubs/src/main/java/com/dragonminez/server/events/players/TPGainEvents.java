// Stand-in for the host mod's training point events, named by this add-on's mixins
package com.dragonminez.server.events.players;

public class TPGainEvents {
}
