/*
 * Resolves the identity stored for a captured fighter. Saga-prefixed types use a fixed table built
 * once from the tournament roster and fall back to the type itself; other types use a non-blank
 * tagged identity, else the type.
 */
package com.dramenix.noeabosses;

import java.util.HashMap;
import java.util.Map;

public final class CapturedFighterIdentity {
    private static final Map<String, String> NATIVE = nativeIdentities();

    private static Map<String, String> nativeIdentities() {
        HashMap<String, String> values = new HashMap<>();
        for (SparringRoster.Fighter fighter : SparringRoster.forMaster("tournament")) {
            String entityType = fighter.entityType().toString();
            if (entityType.startsWith("dragonminez:saga_")) {
                // When several roster fighters share a type, the first one listed keeps it.
                values.putIfAbsent(entityType, fighter.id());
            }
        }
        return Map.copyOf(values);
    }

    public static String resolve(String entityType, String taggedIdentity) {
        String type = entityType == null ? "" : entityType;
        if (type.startsWith("dragonminez:saga_")) return NATIVE.getOrDefault(type, type);
        return taggedIdentity != null && !taggedIdentity.isBlank() ? taggedIdentity : type;
    }

    private CapturedFighterIdentity() {}
}
