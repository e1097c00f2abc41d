/*
 * recover screens a hit on a vehicle and asks returnedItem which item matches the vehicle's type.
 * It then hands one of that item to the attacking player with a chat message and removes the
 * vehicle entity. Its boolean result tells the caller whether the hit was consumed; false leaves
 * the vehicle untouched.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.BlackNimbusEntity;
import com.dragonminez.common.init.entities.FlyingNimbusEntity;
import com.dragonminez.common.init.entities.SpacePodEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Converts a living vehicle hit by a player into its item form. */
public final class VehicleRecoveryService {
    private VehicleRecoveryService() {}

    public static boolean recover(Entity vehicle, DamageSource source) {
        // Every check must pass, including that the damage source's id is exactly "player" and
        // that its entity is a ServerPlayer bound as player; otherwise the method returns false.
        if (vehicle == null || vehicle.m_9236_().f_46443_ || !vehicle.m_6084_()
                || !"player".equals(source.m_19385_())
                || !(source.m_7639_() instanceof ServerPlayer player)) return false;
        Item item = returnedItem(vehicle);
        if (item == null) return false;
        ItemStack returned = new ItemStack(item);
        boolean added = player.m_150109_().m_36054_(returned);
        // If the stack could not be added and is still non-empty, it is dropped for the player and
        // the inventory_full message is sent. Otherwise the returned message names the item.
        if (!added && !returned.m_41619_()) {
            player.m_36176_(returned, false);
            player.m_213846_(Component.m_237115_("message.noeabosses.vehicle_recovery.inventory_full"));
        } else {
            player.f_36096_.m_38946_();
            player.m_213846_(Component.m_237110_("message.noeabosses.vehicle_recovery.returned",
                    item.m_41466_()));
        }
        // Runs after either branch, so the vehicle goes away only once its item has been given or
        // dropped.
        vehicle.m_20153_();
        vehicle.m_146870_();
        return true;
    }

    private static Item returnedItem(Entity vehicle) {
        // Checked in this order; an entity matching none of the three gets null, and recover then
        // returns false.
        if (vehicle instanceof SpacePodEntity) return MainItems.NAVE_SAIYAN_ITEM.get();
        if (vehicle instanceof BlackNimbusEntity) return MainItems.NUBE_NEGRA_ITEM.get();
        if (vehicle instanceof FlyingNimbusEntity) return MainItems.NUBE_ITEM.get();
        return null;
    }
}
