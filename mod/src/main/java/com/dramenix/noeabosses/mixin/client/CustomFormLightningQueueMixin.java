/*
 * Hands the aura lightning flag and colour that AuraFxState reads to CustomFormNativeLightning
 * whenever the StatsData has a player, so custom forms can decide both. With no player, the native
 * FormData values are used.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.CustomFormNativeLightning;
import com.dragonminez.client.render.effects.AuraFxState;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AuraFxState.class, remap = false)
public abstract class CustomFormLightningQueueMixin {
    /**
     * require = 2 makes loading fail unless getHasLightnings() is matched at least twice in
     * formLightning. The static handler gets the FormData the call targeted, followed by the
     * StatsData argument of formLightning.
     */
    @Redirect(
            method = "formLightning",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/config/FormConfig$FormData;getHasLightnings()Ljava/lang/Boolean;"
            ),
            require = 2,
            remap = false
    )
    private static Boolean noeabosses$queueCustomFormLightning(FormConfig.FormData nativeForm,
                                                               StatsData stats) {
        // The null check means CustomFormNativeLightning never receives a null player.
        return stats.getPlayer() == null
                ? nativeForm.getHasLightnings()
                : CustomFormNativeLightning.enabled(
                nativeForm,
                stats.getPlayer()
        );
    }

    /**
     * Same fallback rule for the colour string; require = 1 needs at least one match in
     * lightningColor.
     */
    @Redirect(
            method = "lightningColor",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/config/FormConfig$FormData;getLightningColor()Ljava/lang/String;"
            ),
            require = 1,
            remap = false
    )
    private static String noeabosses$colorCustomFormLightning(FormConfig.FormData nativeForm,
                                                              StatsData stats) {
        return stats.getPlayer() == null
                ? nativeForm.getLightningColor()
                : CustomFormNativeLightning.color(
                nativeForm,
                stats.getPlayer()
        );
    }
}
