/*
 * Lets an implementing object hand out a technique root as a raw NBT Tag through one accessor.
 */
package com.dramenix.noeabosses;

import net.minecraft.nbt.Tag;

public interface TechniqueRootAdmission {
    Tag noea$opaqueTechniqueRoot();
}
