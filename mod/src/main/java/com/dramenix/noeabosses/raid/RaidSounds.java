/*
 * Registers four raid sound events under the noeabosses namespace through one deferred register,
 * each keyed by the name passed to add.
 */
package com.dramenix.noeabosses.raid;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RaidSounds {

    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister
            .create(ForgeRegistries.SOUND_EVENTS, "noeabosses");

    public static final RegistryObject<SoundEvent> WARNING = add("raid_warning");
    public static final RegistryObject<SoundEvent> IMPACT = add("raid_impact");
    public static final RegistryObject<SoundEvent> BEAM = add("raid_beam");
    public static final RegistryObject<SoundEvent> PHASE = add("raid_phase");

    /**
     * The supplier builds the SoundEvent only when the deferred register runs, so the
     * RegistryObject fields hold no value before registration.
     */
    private static RegistryObject<SoundEvent> add(String name) {
        return SOUNDS.register(name,
                () -> SoundEvent.m_262824_(
                        ResourceLocation.fromNamespaceAndPath("noeabosses",
                                name)));
    }
}
