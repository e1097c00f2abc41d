// Stand-in for the host mod's first-person camera buffer: reset clears it
package com.dragonminez.client.render.firstperson.dto;

public class DMZCameraBuffer {
    public static void reset() {
    }
}
