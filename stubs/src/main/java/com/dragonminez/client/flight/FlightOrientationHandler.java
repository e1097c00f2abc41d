// Stand-in for the host mod's flight orientation: reset clears it
package com.dragonminez.client.flight;

public class FlightOrientationHandler {
    public static void reset() {
    }
}
