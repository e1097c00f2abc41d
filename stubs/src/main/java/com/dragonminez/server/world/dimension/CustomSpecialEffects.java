// Stand-in for the host mod's dimension sky effects: the otherworld's effects, drawing nothing
package com.dragonminez.server.world.dimension;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

public class CustomSpecialEffects {
    public static class OtherWorldEffects extends DimensionSpecialEffects {
        public OtherWorldEffects() {
            super(Float.NaN, true, SkyType.NORMAL, false, false);
        }

        @Override
        public Vec3 m_5927_(Vec3 fogColor, float brightness) {
            return fogColor;
        }

        @Override
        public boolean m_5781_(int x, int y) {
            return false;
        }
    }
}
