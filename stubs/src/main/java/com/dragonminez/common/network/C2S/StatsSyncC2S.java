// Stand-in for the host mod's character choice request: the race and gender the client chose
package com.dragonminez.common.network.C2S;

public class StatsSyncC2S {
    private String raceName;
    private String gender;
}
