// Stand-in for the host mod's combat flight state: reset clears it
package com.dragonminez.client.flight;

public class CombatFlightHandler {
    public static void reset() {
    }
}
