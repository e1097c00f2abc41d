// Stand-in for the host mod's armour materials: the material this add-on's armour uses
package com.dragonminez.common.init.armor;

import net.minecraft.world.item.ArmorMaterial;

public enum ModArmorMaterials implements ArmorMaterial {
    KIKONO
}
