/*
 * Clears custom hair before it loads from a tag, so the result holds only the strands read from
 * that tag and none of those held before.
 */
package com.dramenix.noeabosses.mixin;

import com.dragonminez.common.hair.CustomHair;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CustomHair.class, remap = false)
public abstract class CustomHairSnapshotMixin {
    @Shadow public abstract void clear();

    /**
     * require = 1 makes a missing load target fail at startup.
     */
    @Inject(method = "load", at = @At("HEAD"), remap = false, require = 1)
    private void noea$replaceSavedStrands(CompoundTag tag, CallbackInfo ci) { this.clear(); }
}
