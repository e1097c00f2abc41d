// Stand-in for the host mod's ClientStatsEvents client handler: a class this add-on's mixins name, holding nothing
package com.dragonminez.client.events;

public class ClientStatsEvents {
}
