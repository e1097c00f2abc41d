// Stand-in for the host mod's FlightModeC2S request, named by this add-on's mixins
package com.dragonminez.common.network.C2S;

public class FlightModeC2S {
}
