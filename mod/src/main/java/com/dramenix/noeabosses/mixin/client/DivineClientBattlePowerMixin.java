/*
 * Scales the battle power that StatsData reports on the client by the mod's divine effects. At the
 * return of getBattlePowerExact it reads the player's V090Data and destroyer appearance by UUID
 * and builds five factors. These are a 1.25 True Ultra Instinct bonus, the evil-eye multiplier,
 * the hakai multiplier, the ultra-instinct multiplier from the absorbed form stack and stamina,
 * and the created form's attack multiplier. DivineCombatScaling.combine merges them before the
 * original value is scaled.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.AbsorbedForms;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.DivineCombatScaling;
import com.dramenix.noeabosses.MajinAbsorptionService;
import com.dramenix.noeabosses.TrueUltraInstinct;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.DestroyerAppearanceClientState;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the divine Battle Power modifiers on the client side. */
@Mixin(value = StatsData.class, remap = false)
public abstract class DivineClientBattlePowerMixin {
    @Inject(method = "getBattlePowerExact", at = @At("RETURN"), cancellable = true, remap = false)
    private void noeabosses$divineBattlePower(CallbackInfoReturnable<Double> callback) {
        StatsData self = (StatsData) (Object) this;
        Player player = self.getPlayer();
        // Without a player, or when the level check reports a non-client world, the original value
        // is returned unchanged.
        if (player == null || !player.m_9236_().m_5776_()) return;

        V090Data v090 = V090ClientState.renderView(player.m_20148_());
        DestroyerAppearanceClientState.View appearance =
                DestroyerAppearanceClientState.get(player.m_20148_());
        // Factors that don't apply pass 1.0; for example, without True Ultra Instinct and outside
        // a created form, those two slots contribute 1.0. The third hakai argument is true only
        // when hakai is active and the player is not appointed.
        double multiplier = DivineCombatScaling.combine(
                TrueUltraInstinct.active(self) ? 1.25 : 1.0,
                DivineCombatScaling.evilEyeMultiplier(v090.demonEvilEye, v090.demonEvilEyeForm),
                DivineCombatScaling.hakaiMultiplier(
                        appearance.hakaiActive(), appearance.appointed(),
                        !appearance.appointed() && appearance.hakaiActive()),
                DivineCombatScaling.ultraInstinctMultiplier(AbsorbedForms.stackGroup(self),
                        AbsorbedForms.stackId(self), self.getResources().getCurrentStamina(),
                        self.getMaxStamina()),
                CustomFormService.isActive(self.getCharacter(), v090)
                        ? CustomFormService.attackMultiplier(self.getCharacter(), v090) : 1.0);
        // Majin absorption power is added after scaling, so the combined multiplier never applies
        // to it.
        callback.setReturnValue(DivineCombatScaling.scaleBattlePower(
                callback.getReturnValueD(), multiplier)
                + (MajinAbsorptionService.isMajin(self) ? v090.absorptionPower : 0.0));
    }
}
