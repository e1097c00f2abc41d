// Stand-in for Minecraft's smelting recipe: the stack it makes.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe {
    private final ItemStack result;

    public SmeltingRecipe(ItemStack result) {
        this.result = result;
    }

    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return result;
    }
}
