/*
 * Routes the transform status handler's "absorbed" lookups to the character's own getters, which
 * AbsorbedCharacterMixin overrides, instead of resolving them by group and id. For other groups
 * the handler's methods run as written.
 */
package com.dramenix.noeabosses.mixin;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.statuseffect.TransformStatusHandler;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Resolves the absorbed group's form data from the character for transform status effects. */
@Mixin(value = TransformStatusHandler.class, remap = false)
public abstract class AbsorbedFormEffectsMixin {

    @Inject(method = "resolveRegularFormData", at = @At("HEAD"), cancellable = true, remap = false)
    private void noea$regular(StatsData stats, String group, String id, ServerPlayer player,
            CallbackInfoReturnable<FormConfig.FormData> cir) {
        // The id argument is ignored; the result is whatever the character reports as its active
        // form data, including null.
        if ("absorbed".equals(group)) cir.setReturnValue(stats.getCharacter().getActiveFormData());
    }

    @Inject(method = "resolveStackFormData", at = @At("HEAD"), cancellable = true, remap = false)
    private void noea$stack(String group, String id, ServerPlayer player,
            CallbackInfoReturnable<FormConfig.FormData> cir) {
        if ("absorbed".equals(group)) {
            // This method has no StatsData argument, so it fetches the capability from the player.
            // If the capability is absent the result is null, and the original is still skipped.
            cir.setReturnValue(StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(stats -> stats.getCharacter().getActiveStackFormData()).orElse(null));
        }
    }
}
