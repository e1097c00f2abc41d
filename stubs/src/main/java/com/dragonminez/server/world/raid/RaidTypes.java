// Stand-in for the host mod's raid types: the enabled raid definitions by id
package com.dragonminez.server.world.raid;

import com.dragonminez.common.config.RaidDefinition;
import java.util.LinkedHashMap;
import java.util.Map;

public class RaidTypes {
    private static final Map<String, RaidType> REGISTRY = new LinkedHashMap<>();

    public static void reload(Map<String, RaidDefinition> definitions) {
        REGISTRY.clear();
        definitions.forEach((id, definition) -> {
            if (definition.isEnabled()) REGISTRY.put(id, new RaidType(id, definition));
        });
    }

    public static RaidType get(String id) {
        return REGISTRY.get(id);
    }
}
