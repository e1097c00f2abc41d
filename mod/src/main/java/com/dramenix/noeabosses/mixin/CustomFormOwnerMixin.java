/*
 * After StatsData hands out its character, binds that stats object's player as the owner through
 * each owner-binding interface the character implements. Both checks are independent, so a
 * character with both interfaces gets both bindings, and the binding is redone on every
 * getCharacter call.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.AbsorbedCharacterAccess;
import com.dramenix.noeabosses.CustomFormCharacterAccess;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StatsData.class, remap = false)
public abstract class CustomFormOwnerMixin {
    @Inject(method = "getCharacter", at = @At("RETURN"), remap = false)
    private void noea$bindOwner(CallbackInfoReturnable<Character> callback) {
        if (callback.getReturnValue() instanceof AbsorbedCharacterAccess absorbed) absorbed.noea$bindAbsorbedOwner(((StatsData) (Object) this).getPlayer());
        if (callback.getReturnValue() instanceof CustomFormCharacterAccess access) access.noea$bindForgeOwner(((StatsData) (Object) this).getPlayer());
    }
}
