// Stand-in for Minecraft's effect constants: the vanilla effects the mod names, with their attribute modifiers and tick work.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * These effects are never put in the effect registry here, unlike the game's class, which
 * registers each one under its key when loaded.
 */
public final class MobEffects {
    public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0) {
        @Override
        public String toString() {
            return "effect.minecraft.slowness";
        }
    }.m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15D, AttributeModifier.Operation.MULTIPLY_TOTAL);

    public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB) {
        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0F);
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            int interval = 50 >> amplifier;
            return interval <= 0 || duration % interval == 0;
        }

        @Override
        public String toString() {
            return "effect.minecraft.regeneration";
        }
    };

    public static final MobEffect f_19606_ = named(MobEffectCategory.BENEFICIAL, 0x9146F0, "effect.minecraft.resistance");
    public static final MobEffect f_19607_ = named(MobEffectCategory.BENEFICIAL, 0xFF9900, "effect.minecraft.fire_resistance");

    public static final MobEffect f_19614_ = new MobEffect(MobEffectCategory.HARMFUL, 0x87A363) {
        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            if (entity.m_21223_() > 1.0F) entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F);
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            int interval = 25 >> amplifier;
            return interval <= 0 || duration % interval == 0;
        }

        @Override
        public String toString() {
            return "effect.minecraft.poison";
        }
    };

    public static final MobEffect f_19617_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5) {
        @Override
        public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
            entity.m_7911_(Math.max(entity.m_6103_(), 4.0F * (amplifier + 1)));
            super.m_6385_(entity, attributes, amplifier);
        }

        @Override
        public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
            entity.m_7911_(Math.max(0.0F, entity.m_6103_() - 4.0F * (amplifier + 1)));
            super.m_6386_(entity, attributes, amplifier);
        }

        @Override
        public String toString() {
            return "effect.minecraft.absorption";
        }
    };

    public static final MobEffect f_19620_ = named(MobEffectCategory.HARMFUL, 0xCEFFFF, "effect.minecraft.levitation");
    public static final MobEffect DARKNESS = named(MobEffectCategory.HARMFUL, 0x292721, "effect.minecraft.darkness");
    public static final MobEffect f_216964_ = DARKNESS;

    private MobEffects() {
    }

    private static MobEffect named(MobEffectCategory category, int color, String name) {
        return new MobEffect(category, color) {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
