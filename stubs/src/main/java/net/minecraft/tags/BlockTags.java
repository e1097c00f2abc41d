// Stand-in for Minecraft's BlockTags: the block tags the mod checks (SRG field names; each tag is named after its field)
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13029_ = create("f_13029_");
    public static final TagKey<Block> f_13035_ = create("f_13035_");
    public static final TagKey<Block> f_13061_ = create("f_13061_");
    public static final TagKey<Block> f_13070_ = create("f_13070_");
    public static final TagKey<Block> f_13106_ = create("f_13106_");
    public static final TagKey<Block> f_144274_ = create("f_144274_");
    public static final TagKey<Block> f_198156_ = create("f_198156_");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(name));
    }
}
