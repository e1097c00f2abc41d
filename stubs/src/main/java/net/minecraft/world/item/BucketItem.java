// Stand-in for Minecraft's bucket item: a plain item of that kind.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Item.Properties properties) {
        super(properties);
    }
}
