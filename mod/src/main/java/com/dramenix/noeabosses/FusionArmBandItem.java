/*
 * Curios-wearable arm band that can only sit in the "weights" slot. When it is taken off on the
 * server, the fusion lifecycle is told, unless the new stack is another band. Static helpers check
 * whether a player wears a band, count the bands held in the inventory, and take one away.
 */
package com.dramenix.noeabosses;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class FusionArmBandItem extends Item implements ICurioItem {
    /**
     * Both canEquip and isEquipped use this identifier, so changing it moves both where the band
     * may go and where it is looked for.
     */
    public static final String SLOT = "weights";

    public FusionArmBandItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        return SLOT.equals(context.identifier());
    }

    @Override
    public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
        // Removing the band ends the fusion, unless it is swapped for another arm band.
        if (!newStack.m_150930_(WaifuItems.FUSION_ARM_BAND.get())
                && context.entity() instanceof ServerPlayer player
                && !player.m_9236_().m_5776_()) {
            // Runs only for a server-side player, so client-side unequip callbacks never reach the
            // lifecycle service.
            FusionLifecycleService.armBandRemoved(player);
        }
    }

    public static boolean isEquipped(ServerPlayer player) {
        if (player == null) return false;
        // False when the player has no Curios inventory; otherwise true if any stack found in the
        // band slot is the arm band item.
        return CuriosApi.getCuriosInventory(player)
                .map(handler -> handler.findCurios(SLOT).stream()
                        .anyMatch(result -> result.stack().m_150930_(WaifuItems.FUSION_ARM_BAND.get())))
                .orElse(false);
    }

    public static int countInventoryBands(ServerPlayer player) {
        int count = 0;
        // Sums stack sizes over the iterated item list, so a stack of three bands plus a separate
        // single band gives 4.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(WaifuItems.FUSION_ARM_BAND.get())) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    public static boolean consumeInventoryBand(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            // Shrinks the first non-empty band stack by one and marks the inventory changed;
            // returns false without changing anything when none is found.
            if (stack.m_150930_(WaifuItems.FUSION_ARM_BAND.get()) && !stack.m_41619_()) {
                stack.m_41774_(1);
                player.m_150109_().m_6596_();
                return true;
            }
        }
        return false;
    }
}
