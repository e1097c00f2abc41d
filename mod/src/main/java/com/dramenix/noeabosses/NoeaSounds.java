/*
 * Declares the mod's sound events through a DeferredRegister under the "noeabosses" namespace:
 * eight UI dodge sounds and three ki alert sounds. Their RegistryObjects resolve only once EVENTS
 * is attached to the mod event bus.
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
    /**
     * List index 0 holds ui_dodge_1, and so on up to index 7 for ui_dodge_8.
     */
    public static final List<RegistryObject<SoundEvent>> UI_DODGES = List.of(
        dodge(1), dodge(2), dodge(3), dodge(4), dodge(5), dodge(6), dodge(7), dodge(8)
    );
    /**
     * The order is small, medium, high, so index 0 is ki_alert_small.
     */
    public static final List<RegistryObject<SoundEvent>> KI_ALERTS =
        List.of(alert("small"), alert("medium"), alert("high"));
    private static RegistryObject<SoundEvent> alert(String size) {
        String id = "ki_alert_" + size;
        // The supplier runs only at registration time and captures id, so the sound's location
        // matches its registry name.
        return EVENTS.register(id, () -> SoundEvent.m_262824_(
            ResourceLocation.fromNamespaceAndPath("noeabosses", id)));
    }
    private static RegistryObject<SoundEvent> dodge(int number) {
        String id = "ui_dodge_" + number;
        return EVENTS.register(id, () -> SoundEvent.m_262824_(
            ResourceLocation.fromNamespaceAndPath("noeabosses", id)));
    }
    private NoeaSounds() {}
}
