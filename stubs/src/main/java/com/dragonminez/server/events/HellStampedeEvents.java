// Stand-in for the host mod's hell stampede events, named by this add-on's mixins
package com.dragonminez.server.events;

public class HellStampedeEvents {
}
