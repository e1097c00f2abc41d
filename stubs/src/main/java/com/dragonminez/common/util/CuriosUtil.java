// Stand-in for the host mod's curios helper: the first stack in a curios slot is looked for in the player's armour and hands
package com.dragonminez.common.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class CuriosUtil {
    public static ItemStack getFirstStackForItem(Player player, String slot, String itemPath) {
        for (ItemStack stack : player.m_6168_()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (!stack.m_41619_() && id != null && id.m_135815_().equals(itemPath)) return stack;
        }
        return ItemStack.f_41583_;
    }
}
