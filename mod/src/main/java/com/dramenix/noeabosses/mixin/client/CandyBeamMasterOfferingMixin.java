/*
 * Filters the skills a master offers on MastersSkillsScreen. "candy_beam" is removed for any
 * master other than "popo". For "popo" it is also removed unless CandyBeamPolicy.canLearn accepts
 * the local player's character. The check runs each time getMasterSkills returns.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CandyBeamPolicy;
import com.dragonminez.client.gui.MastersSkillsScreen;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MastersSkillsScreen.class, remap = false)
public abstract class CandyBeamMasterOfferingMixin {
    @Shadow
    @Final
    private String masterName;

    @Inject(method = "getMasterSkills", at = @At("RETURN"), cancellable = true, remap = false)
    private void noeabosses$gateCandyBeamOffering(CallbackInfoReturnable<List<String>> callback) {
        List<String> offered = callback.getReturnValue();
        // A null list, or one without candy_beam, needs no filtering, so the original is returned
        // unchanged.
        if (offered == null
                || offered.stream().noneMatch(skill -> "candy_beam".equalsIgnoreCase(skill))) {
            return;
        }
        // Filtering a copy leaves the list produced by getMasterSkills itself unmodified.
        List<String> filtered = new ArrayList<>(offered);
        if (!"popo".equalsIgnoreCase(masterName)) {
            filtered.removeIf(skill -> "candy_beam".equalsIgnoreCase(skill));
            callback.setReturnValue(filtered);
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player, or no stats capability on it, eligible falls to false and the
        // skill is hidden.
        boolean eligible = player != null
                && StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(data -> CandyBeamPolicy.canLearn(((StatsData) data).getCharacter()))
                        .orElse(false);
        // Eligible players get the original list with candy_beam still in it.
        if (eligible) {
            return;
        }
        filtered.removeIf(skill -> "candy_beam".equalsIgnoreCase(skill));
        callback.setReturnValue(filtered);
    }
}
