// Stand-in for Minecraft's food values: nutrition, saturation, flags and the effects eating gives.
package net.minecraft.world.food;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean canAlwaysEat;
    private final boolean fastFood;
    private final List<Supplier<MobEffectInstance>> effects;
    private final List<Float> probabilities;

    private FoodProperties(Builder builder) {
        this.nutrition = builder.nutrition;
        this.saturationModifier = builder.saturationModifier;
        this.canAlwaysEat = builder.canAlwaysEat;
        this.fastFood = builder.fastFood;
        this.effects = List.copyOf(builder.effects);
        this.probabilities = List.copyOf(builder.probabilities);
    }

    public int m_38744_() {
        return nutrition;
    }

    public float m_38745_() {
        return saturationModifier;
    }

    public boolean m_38746_() {
        return fastFood;
    }

    public boolean m_38747_() {
        return canAlwaysEat;
    }

    /** The effects eating gives the eater, each by its chance. */
    public void giveEffects(LivingEntity eater) {
        for (int i = 0; i < effects.size(); i++) {
            // Whatever the supplier returns is given as it is and on either side, while
            // Minecraft's eating gives a copy and only on the server.
            if (eater.m_217043_().m_188501_() < probabilities.get(i)) eater.m_7292_(effects.get(i).get());
        }
    }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private boolean fastFood;
        private final List<Supplier<MobEffectInstance>> effects = new ArrayList<>();
        private final List<Float> probabilities = new ArrayList<>();

        public Builder m_38760_(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder m_38758_(float saturationModifier) {
            this.saturationModifier = saturationModifier;
            return this;
        }

        public Builder m_38765_() {
            this.canAlwaysEat = true;
            return this;
        }

        public Builder m_38766_() {
            this.fastFood = true;
            return this;
        }

        public Builder effect(Supplier<MobEffectInstance> effect, float probability) {
            effects.add(effect);
            probabilities.add(probability);
            return this;
        }

        public FoodProperties m_38767_() {
            return new FoodProperties(this);
        }
    }
}
