package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** The player's main hand: using the held item as the server does, and putting the inventory back. */
final class HeldItem {
    /** Holds the stack and uses it: a cooling item does nothing, else the Forge event, then the item's own use. */
    static List<String> use(ItemStack stack) {
        ServerPlayer player = GameSession.get().player();
        player.m_8061_(EquipmentSlot.MAINHAND, stack);
        if (!player.m_36335_().m_41519_(stack.m_41720_())
                && !MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND))) {
            stack.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        }
        return GameSession.play("...");
    }

    /** A copy of the player's main inventory, put back by {@link #restore}. */
    static List<ItemStack> remember() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack stack : GameSession.get().player().m_150109_().f_35974_) copy.add(stack.m_41777_());
        return copy;
    }

    static void restore(List<ItemStack> inventory) {
        List<ItemStack> items = GameSession.get().player().m_150109_().f_35974_;
        for (int slot = 0; slot < items.size(); slot++) items.set(slot, inventory.get(slot));
    }

    private HeldItem() {
    }
}
