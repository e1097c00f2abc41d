/*
 * Keeps the latest server policy snapshot for client code and swaps in a new immutable View on
 * each sync packet. Before any sync arrives, it returns a default with received false and strict
 * validation on.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V095PolicySyncS2CPacket;

public final class V095ClientPolicyState {
    public record View(int schemaVersion, int revision, String fingerprint, boolean strictValidation,
            int maximumCustomPlanets, int maximumCustomForms, int maximumDefinitionBytes,
            int maximumRegistrySyncBytes, boolean received) {
        static View waiting() {
            return new View(0, 0, "", true, 0, 0, 0, 0, false);
        }

        /**
         * Takes at most the first 12 characters, so a shorter fingerprint comes back whole instead
         * of throwing.
         */
        public String shortFingerprint() {
            return fingerprint.substring(0, Math.min(12, fingerprint.length()));
        }
    }

    private static volatile View current = View.waiting();

    public static void apply(V095PolicySyncS2CPacket packet) {
        current = new View(packet.schemaVersion(), packet.revision(), packet.fingerprint(),
                packet.strictValidation(), packet.maximumCustomPlanets(), packet.maximumCustomForms(),
                packet.maximumDefinitionBytes(), packet.maximumRegistrySyncBytes(), true);
    }

    public static View current() { return current; }

    private V095ClientPolicyState() {}
}
