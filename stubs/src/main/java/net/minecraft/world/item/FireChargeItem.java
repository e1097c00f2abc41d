// Stand-in for Minecraft's fire charge item: a plain item of that kind.
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem(Item.Properties properties) {
        super(properties);
    }
}
