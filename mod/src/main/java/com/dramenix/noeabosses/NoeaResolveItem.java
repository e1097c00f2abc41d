package com.dramenix.noeabosses;

import net.minecraft.world.item.Item;

/** Noea's Resolve, the trophy a defeated Noea drops. */
public class NoeaResolveItem extends Item {
    public NoeaResolveItem(Item.Properties properties) {
        super(properties);
    }
}
