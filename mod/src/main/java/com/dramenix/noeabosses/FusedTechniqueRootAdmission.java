/*
 * Extends TechniqueRootAdmission with a hook that receives a fused technique root as an NBT tag.
 */
package com.dramenix.noeabosses;

import net.minecraft.nbt.Tag;

public interface FusedTechniqueRootAdmission extends TechniqueRootAdmission {
    void noea$retainFusedTechniqueRoot(Tag rootTag);
}
