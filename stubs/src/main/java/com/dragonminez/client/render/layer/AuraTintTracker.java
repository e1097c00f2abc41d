// Stand-in for the host mod's aura tint tracker: aura influence per entity
package com.dragonminez.client.render.layer;

import java.util.HashMap;
import java.util.Map;

public class AuraTintTracker {
    private static final Map<Integer, Float> INFLUENCE = new HashMap<>();

    public static float get(int entityId) {
        return INFLUENCE.getOrDefault(entityId, 0.0F);
    }
}
