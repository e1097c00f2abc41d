// Stand-in for the host mod's form mode handler: a class this add-on's mixins name, holding nothing
package com.dragonminez.server.events.players.actionmode;

public class FormModeHandler {
}
