// Stand-in for the host mod's sound registry: the sounds this add-on plays
package com.dragonminez.common.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MainSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "dragonminez");

    public static final RegistryObject<SoundEvent> FUSION = sound("fusion");
    public static final RegistryObject<SoundEvent> MAJIN_ABSORB = sound("majin_absorb");
    public static final RegistryObject<SoundEvent> SENZU_BEAN = sound("senzu_bean");
    public static final RegistryObject<SoundEvent> TRANSFORM_ON = sound("transform_on");
    public static final RegistryObject<SoundEvent> LOCKON = sound("lockon");

    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("dragonminez", name)));
    }

    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }
}
