// Stand-in for the host mod's attribute registry: the fly speed attribute
package com.dragonminez.common.init;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class EntityAttributes {
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "dragonminez");

    public static final RegistryObject<Attribute> FLY_SPEED = ATTRIBUTES.register("fly_speed",
            () -> new RangedAttribute("attribute.dragonminez.fly_speed", 1.0D, 0.0D, 1024.0D));

    public static void register(IEventBus bus) {
        ATTRIBUTES.register(bus);
    }
}
