/*
 * Before a player descends from a gamma form, fixes state that the descent relies on. It acts only
 * when gamma is unlocked and the active form is a gamma form in androidforms.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.GammaData;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.util.TransformationsHelper;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.dragonminez.common.network.C2S.ExecuteActionC2S", remap = false)
public abstract class GammaDescentMixin {
    @Inject(method = "descendForm", at = @At("HEAD"), remap = false)
    private static void noea$validateReturnForm(ServerPlayer player, StatsData stats, CallbackInfo ci) {
        Character character = stats.getCharacter(); GammaData gamma = GammaData.get(player);
        if (!gamma.gammaUnlocked || !"androidforms".equals(character.getActiveFormGroup()) || !character.getActiveForm().startsWith("gamma")) return;
        // A human with gamma origin 0 is marked android-upgraded before descending.
        if (gamma.gammaOrigin == 0 && "human".equalsIgnoreCase(character.getRaceName())) stats.getStatus().setAndroidUpgraded(true);
        // A saved previous form outside androidforms, or no longer selectable, is cleared so the
        // descent does not return to it.
        if (character.isHasPreviousFormRecord() && (!"androidforms".equals(character.getPreviousFormGroup())
                || !TransformationsHelper.isSelectableForm(stats, character.getPreviousFormGroup(), character.getPreviousForm()))) {
            character.clearPreviousFormRecord();
        }
    }
}
