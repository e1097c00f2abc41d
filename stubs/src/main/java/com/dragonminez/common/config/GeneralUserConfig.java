// Stand-in for the host mod's client user config: camera offsets and hair physics quality
package com.dragonminez.common.config;

public class GeneralUserConfig {
    private float overShoulderBack = 3.01F;
    private float overShoulderUp = 0.01F;
    private float overShoulderSide = 1.74F;
    private String hairPhysicsQuality = "medium";

    public float getOverShoulderBack() {
        return this.overShoulderBack;
    }

    public void setOverShoulderBack(float overShoulderBack) {
        this.overShoulderBack = overShoulderBack;
    }

    public float getOverShoulderUp() {
        return this.overShoulderUp;
    }

    public void setOverShoulderUp(float overShoulderUp) {
        this.overShoulderUp = overShoulderUp;
    }

    public float getOverShoulderSide() {
        return this.overShoulderSide;
    }

    public void setOverShoulderSide(float overShoulderSide) {
        this.overShoulderSide = overShoulderSide;
    }

    public String getHairPhysicsQuality() {
        return this.hairPhysicsQuality;
    }
}
