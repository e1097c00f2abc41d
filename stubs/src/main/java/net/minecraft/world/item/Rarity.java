// Stand-in for Minecraft's item rarities: common to epic.
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}
