// Stand-in for the host mod's hair physics state: the styles it blends between and when it was last used
package com.dragonminez.client.render.hair;

import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairStyleSlot;
import org.joml.Matrix4f;

public class HairEntityState {
    private CustomHair from;
    private CustomHair to;
    private float factor;
    private long lastUsed;

    public void updatePoses(CustomHair from, CustomHair to, float factor, HairStyleSlot fromSlot, HairStyleSlot toSlot) {
        this.from = from;
        this.to = to;
        this.factor = factor;
    }

    public void touch(long time) {
        this.lastUsed = time;
    }

    public void simulate(Matrix4f anchor, double x, double y, double z, long nanos, float kiChargeProgress, float auraIntensity, int substeps) {
    }
}
