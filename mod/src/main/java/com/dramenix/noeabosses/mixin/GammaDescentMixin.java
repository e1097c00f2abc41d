/*
 * Runs before DMZ's descendForm to tidy form state when a player steps down from a Gamma form.
 * MajinAndroidRecovery always sees the descent first. After that, only players with Gamma unlocked
 * and an active gamma form in androidforms are touched.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.GammaData;
import com.dramenix.noeabosses.MajinAndroidRecovery;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.dragonminez.common.network.C2S.ExecuteActionC2S", remap = false)
public abstract class GammaDescentMixin {
    @Inject(method = "descendForm", at = @At("HEAD"), remap = false)
    private static void noea$validateReturnForm(ServerPlayer player, StatsData stats, boolean resetAll,
            CallbackInfo callback) {
        // Called before the Gamma checks, so it runs for every descent whatever the active form.
        MajinAndroidRecovery.beforeDescend(player, stats);

        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        GammaData gamma = GammaData.get(player);
        if (!gamma.gammaUnlocked || !"androidforms".equals(character.getActiveFormGroup())
                || !character.getActiveForm().startsWith("gamma")) return;

        // For a human with gammaOrigin 0, the upgrade flag is set before descendForm runs, so the
        // descent itself already sees the player as android upgraded.
        if (gamma.gammaOrigin == 0
                && "human".equalsIgnoreCase(character.getRaceName())) {
            stats.getStatus().setAndroidUpgraded(true);
        }

        if (character.isHasPreviousFormRecord()) {
            // A previous form outside androidforms, or one the player can no longer select, is
            // cleared so that the descent does not return to it.
            boolean validPrevious = "androidforms".equals(character.getPreviousFormGroup())
                    && TransformationsHelper.isSelectableForm(stats, character.getPreviousFormGroup(),
                    character.getPreviousForm());
            if (!validPrevious) character.clearPreviousFormRecord();
        }
    }
}
