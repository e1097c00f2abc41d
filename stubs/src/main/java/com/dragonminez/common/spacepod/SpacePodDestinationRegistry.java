// Stand-in for the host mod's space pod destinations: the list known to the server, by id
package com.dragonminez.common.spacepod;

import java.util.ArrayList;
import java.util.List;

public class SpacePodDestinationRegistry {
    private static List<SpacePodDestinationDefinition> serverDestinations = new ArrayList<>();

    public static List<SpacePodDestinationDefinition> getServerDestinations() {
        return serverDestinations;
    }

    public static SpacePodDestinationDefinition getServerDestination(String id) {
        for (SpacePodDestinationDefinition destination : serverDestinations) if (destination.id().equals(id)) return destination;
        return null;
    }
}
