// Stand-in for the host mod's armour piece with a cape: its texture lives under the owning mod's namespace and path
package com.dragonminez.common.init.armor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class DbzArmorCapeItem extends ArmorItem {
    private final String modId;
    private final String path;

    public DbzArmorCapeItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties, String modId, String path) {
        super(material, type, properties);
        this.modId = modId;
        this.path = path;
    }

    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return this.modId + ":textures/armor/" + this.path + ".png";
    }
}
