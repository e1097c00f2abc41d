// Stand-in for Minecraft's armor material: what an armor item is made of.
package net.minecraft.world.item;

public interface ArmorMaterial {
}
