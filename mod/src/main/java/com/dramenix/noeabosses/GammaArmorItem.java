/*
 * Defines a cosmetic cape item whose armour texture is fixed, whatever stack, wearer, slot or
 * layer type is asked for.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.armor.DbzArmorCapeItem;
import com.dragonminez.common.init.armor.ModArmorMaterials;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A DMZ-rendered cosmetic cape that always uses the white Gamma cape texture. */
public final class GammaArmorItem extends DbzArmorCapeItem {
    public GammaArmorItem(String registryPath) {
        // Uses the KIKONO material in the chest slot, and passes the noeabosses namespace and the
        // given registry path to the parent.
        super(ModArmorMaterials.KIKONO, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41487_(1), "noeabosses", registryPath);
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "noeabosses:textures/gamma/cape/white.png";
    }
}
