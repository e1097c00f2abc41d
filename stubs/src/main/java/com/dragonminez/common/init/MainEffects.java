// Stand-in for the host mod's effect registry: the effects this add-on names, registered under the host's namespace
package com.dragonminez.common.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MainEffects {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "dragonminez");

    public static final RegistryObject<MobEffect> FUSED = effect("fused", MobEffectCategory.BENEFICIAL, 0xFFD700);
    public static final RegistryObject<MobEffect> STUN = effect("stun", MobEffectCategory.HARMFUL, 0x808080);
    public static final RegistryObject<MobEffect> RAID_WRATH = effect("raid_wrath", MobEffectCategory.NEUTRAL, 0x8B0000);

    private static RegistryObject<MobEffect> effect(String name, MobEffectCategory category, int color) {
        return MOB_EFFECTS.register(name, () -> new MobEffect(category, color) {
        });
    }

    public static void register(IEventBus bus) {
        MOB_EFFECTS.register(bus);
    }
}
