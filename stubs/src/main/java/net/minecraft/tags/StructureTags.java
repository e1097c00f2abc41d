// Stand-in for Minecraft's StructureTags: the structure tag the mod checks (named after its SRG field)
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureTags {
    public static final TagKey<Structure> f_215889_ = TagKey.m_203882_(Registries.f_256944_, new ResourceLocation("f_215889_"));

    private StructureTags() {
    }
}
