// Stand-in for the host mod's otherworld dimension: its level key, and where spirits arrive
package com.dragonminez.server.world.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class OtherworldDimension {
    public static final ResourceKey<Level> OTHERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "otherworld"));
    public static final Vec3 SPIRIT_ARRIVAL = new Vec3(0.5D, 100.0D, 0.5D);
}
