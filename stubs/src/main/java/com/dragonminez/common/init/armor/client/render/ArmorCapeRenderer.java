// Stand-in for the host mod's cape renderer: the stack it is drawing; it draws nothing
package com.dragonminez.common.init.armor.client.render;

import net.minecraft.world.item.ItemStack;

public class ArmorCapeRenderer {
    private ItemStack currentStack = ItemStack.f_41583_;

    public ItemStack getCurrentStack() {
        return this.currentStack;
    }
}
