/*
 * Registers eight sound events, ui_dodge_1 to ui_dodge_8, on a deferred register for the
 * noeabosses namespace. It exposes them in number order as UI_DODGES, so index 0 holds ui_dodge_1.
 * They resolve only after EVENTS has been attached to an event bus.
 */
package com.dramenix.noeabosses;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class NoeaSounds {
    public static final DeferredRegister<SoundEvent> EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "noeabosses");

    public static final List<RegistryObject<SoundEvent>> UI_DODGES = List.of(
            dodge(1), dodge(2), dodge(3), dodge(4),
            dodge(5), dodge(6), dodge(7), dodge(8));

    /**
     * The same id serves as the registry name and as the path of the noeabosses resource location
     * passed to the sound factory.
     */
    private static RegistryObject<SoundEvent> dodge(int number) {
        String id = "ui_dodge_" + number;
        return EVENTS.register(id,
                () -> SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("noeabosses", id)));
    }

    private NoeaSounds() { }
}
