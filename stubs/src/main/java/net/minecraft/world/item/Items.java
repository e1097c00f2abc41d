// Stand-in for Minecraft's vanilla items: air and the plain items the mod names, the ones it looks up by name in the item registry, and wheat and its seeds, animals' food and the crop.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    public static final Item f_41852_ = new Item(new Item.Properties());
    public static final Item f_41904_ = new Item(new Item.Properties());
    public static final Item f_42413_ = new Item(new Item.Properties());
    public static final Item f_42415_ = new Item(new Item.Properties());
    public static final Item f_42416_ = new Item(new Item.Properties());
    public static final Item f_42451_ = new Item(new Item.Properties());
    public static final Item f_151035_ = new Item(new Item.Properties());
    public static final Item f_151049_ = new Item(new Item.Properties());
    public static final Item f_151050_ = new Item(new Item.Properties());
    public static final Item f_151053_ = new Item(new Item.Properties());
    public static final Item f_42405_ = new Item(new Item.Properties());
    public static final Item f_42404_ = new BlockItem(Blocks.f_50092_, new Item.Properties());

    /** The vanilla items the mod looks up by name in the item registry, with air. */
    private static final String[] NAMED = {"creeper_head", "ender_pearl"};

    static {
        ForgeRegistries.ITEMS.register(new ResourceLocation("air"), f_41852_);
        ForgeRegistries.ITEMS.register(new ResourceLocation("diamond"), f_42415_);
        ForgeRegistries.ITEMS.register(new ResourceLocation("iron_ingot"), f_42416_);
        ForgeRegistries.ITEMS.register(new ResourceLocation("glass"), f_41904_);
        ForgeRegistries.ITEMS.register(new ResourceLocation("wheat"), f_42405_);
        ForgeRegistries.ITEMS.register(new ResourceLocation("wheat_seeds"), f_42404_);
        for (String name : NAMED) ForgeRegistries.ITEMS.register(new ResourceLocation(name), new Item(new Item.Properties()));
    }

    private Items() {
    }
}
