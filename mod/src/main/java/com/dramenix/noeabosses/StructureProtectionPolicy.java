/*
 * Protects every dragonminez structure, plus the minecraft stronghold and any minecraft path
 * starting with village_.
 */
package com.dramenix.noeabosses;

public final class StructureProtectionPolicy {
    public static boolean protects(String namespace, String path) {
        return namespace.equals("dragonminez")
                || namespace.equals("minecraft")
                && (path.equals("stronghold") || path.startsWith("village_"));
    }

    private StructureProtectionPolicy() { }
}
