// Stand-in for the host mod's hell stampede events: a class this add-on's mixins name, holding nothing
package com.dragonminez.server.events;

public class HellStampedeEvents {
}
