// Stand-in for the host mod's form mode handler, named by this add-on's mixins
package com.dragonminez.server.events.players.actionmode;

public class FormModeHandler {
}
