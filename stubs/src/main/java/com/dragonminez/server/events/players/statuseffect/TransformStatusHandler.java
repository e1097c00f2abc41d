// Stand-in for the host mod's transformation status handler, named by this add-on's mixins
package com.dragonminez.server.events.players.statuseffect;

public class TransformStatusHandler {
}
