// Stand-in for the host mod's ClientStatsEvents client handler, named by this add-on's mixins
package com.dragonminez.client.events;

public class ClientStatsEvents {
}
