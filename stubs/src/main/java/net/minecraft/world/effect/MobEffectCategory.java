// Stand-in for Minecraft's effect categories: beneficial, harmful, neutral.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
