package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.Curios;

/** The player's main hand: holding and using an item through the console's input lines, and putting the inventory back. */
final class HeldItem {
    /** Puts the stack in the selected hotbar slot and uses it as the player's right click does. */
    static List<String> use(ItemStack stack) {
        GameSession.get().player().m_8061_(EquipmentSlot.MAINHAND, stack);
        return GameSession.play("!use");
    }

    /** Gives the player the item by its id with /give and holds the hotbar slot it went to; returns what holding it showed. */
    static List<String> giveAndHold(String id, Item item) {
        GameSession.play("/give @s " + id);
        List<ItemStack> items = GameSession.get().player().m_150109_().f_35974_;
        int slot = 0;
        while (slot < 8 && !items.get(slot).m_150930_(item)) slot++;
        return GameSession.play("!hold " + (slot + 1));
    }

    /** Wears the stack in the curio slot through the Curios screen: an empty hand clicks the slot to take back what it wears, then the stack held clicks it (an empty stack leaves the slot empty); the hand then holds what it held before. */
    static void wear(String slot, ItemStack stack) {
        ServerPlayer player = GameSession.get().player();
        ItemStack held = player.m_21205_();
        ScreenInput.close();
        GameSession.play("!key " + Curios.OPEN_CURIOS.m_90860_());
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        ScreenInput.click(slot);
        player.m_8061_(EquipmentSlot.MAINHAND, stack);
        if (!stack.m_41619_()) ScreenInput.click(slot);
        ScreenInput.close();
        player.m_8061_(EquipmentSlot.MAINHAND, held);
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
