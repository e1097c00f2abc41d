// Stand-in for the host mod's predefined techniques: registries of ki, strike and evasion techniques by id
package com.dragonminez.common.stats.techniques;

import java.util.LinkedHashMap;
import java.util.Map;

public class PredefinedTechniques {
    public static final Map<String, KiAttackData> REGISTRY = new LinkedHashMap<>();
    public static final Map<String, StrikeAttackData> STRIKE_REGISTRY = new LinkedHashMap<>();
    public static final Map<String, EvasionAttackData> EVASION_REGISTRY = new LinkedHashMap<>();

    public static boolean isPredefinedTechniqueId(String id) {
        return REGISTRY.containsKey(id) || STRIKE_REGISTRY.containsKey(id) || EVASION_REGISTRY.containsKey(id);
    }

    public static TechniqueData copyOf(String id) {
        TechniqueData original = REGISTRY.get(id);
        if (original == null) original = STRIKE_REGISTRY.get(id);
        if (original == null) original = EVASION_REGISTRY.get(id);
        return original == null ? null : TechniqueData.fromTag(original.save());
    }
}
