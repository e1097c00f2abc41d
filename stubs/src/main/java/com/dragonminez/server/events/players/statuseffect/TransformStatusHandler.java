// Stand-in for the host mod's transformation status handler: a class this add-on's mixins name, holding nothing
package com.dragonminez.server.events.players.statuseffect;

public class TransformStatusHandler {
}
