/*
 * Registers the close-combat particle types under the "noeabosses" namespace. Each RegistryObject
 * resolves only after TYPES has been registered with the mod event bus and the registry event has
 * run. Each type is a SimpleParticleType created with false, which leaves the normal particle
 * limiter in place. The string ids are the names clients use to pair these types with their
 * textures and providers, so renaming one breaks that pairing.
 */
package com.dramenix.noeabosses;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CloseRangeCombatParticles {
    public static final DeferredRegister<ParticleType<?>> TYPES = DeferredRegister.create(
        ForgeRegistries.PARTICLE_TYPES, "noeabosses");

    public static final RegistryObject<SimpleParticleType> PUNCH =
        TYPES.register("close_combat_punch", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SPARK =
        TYPES.register("close_combat_spark", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> DUST =
        TYPES.register("close_combat_dust", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> KI_EXPLOSION =
        TYPES.register("close_combat_ki_explosion", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> FLASH =
        TYPES.register("close_combat_flash", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> FLOW_LINE =
        TYPES.register("flow_state_dash_line", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> UI_KI_MOTE =
        TYPES.register("ui_ki_mote", () -> new SimpleParticleType(false));

    private CloseRangeCombatParticles() {}
}
