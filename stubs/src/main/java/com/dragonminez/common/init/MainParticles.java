// Stand-in for the host mod's particle registry: the particle types this add-on names
package com.dragonminez.common.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MainParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "dragonminez");

    public static final RegistryObject<SimpleParticleType> AURA = PARTICLE_TYPES.register("aura", () -> new SimpleParticleType(true));
    public static final RegistryObject<SimpleParticleType> DIVINE = PARTICLE_TYPES.register("divine", () -> new SimpleParticleType(true));
    public static final RegistryObject<SimpleParticleType> KI_LIGHTNING = PARTICLE_TYPES.register("ki_lightning", () -> new SimpleParticleType(true));

    public static void register(IEventBus bus) {
        PARTICLE_TYPES.register(bus);
    }
}
