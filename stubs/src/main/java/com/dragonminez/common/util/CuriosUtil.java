// Stand-in for the host mod's curios helper: the first stack of an item (by its id's path) worn in a curios slot
package com.dragonminez.common.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public class CuriosUtil {
    public static ItemStack getFirstStackForItem(Player player, String slot, String itemPath) {
        return CuriosApi.getCuriosInventory(player).resolve().flatMap(curios -> curios.findCurios(slot).stream().map(SlotResult::stack)
                .filter(stack -> {
                    ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    return id != null && id.m_135815_().equals(itemPath);
                }).findFirst()).orElse(ItemStack.f_41583_);
    }
}
