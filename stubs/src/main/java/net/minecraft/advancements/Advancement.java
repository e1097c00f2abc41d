// Stand-in for Minecraft's advancement: its id and the criteria that complete it, grouped in requirements (each group needs one of its criteria).
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final List<List<String>> requirements;

    public Advancement(ResourceLocation id, List<List<String>> requirements) {
        this.id = id;
        this.requirements = requirements;
    }

    public ResourceLocation m_138327_() {
        return id;
    }

    public List<List<String>> m_138325_() {
        return requirements;
    }

    @Override
    public String toString() {
        return "Advancement[" + id + "]";
    }
}
