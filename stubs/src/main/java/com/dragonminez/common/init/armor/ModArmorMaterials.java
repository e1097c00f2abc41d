// Stand-in for the host mod's armour materials
package com.dragonminez.common.init.armor;

import net.minecraft.world.item.ArmorMaterial;

public enum ModArmorMaterials implements ArmorMaterial {
    KIKONO
}
