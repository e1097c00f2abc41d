/*
 * Brackets UtilityMenuScreen.m_6375_: UtilityMenuClickContext.begin receives the button at HEAD,
 * and end is called at RETURN. The button is therefore recorded only while that handler runs, and
 * any code it calls can read it. RETURN does not fire if the handler throws, so end is then
 * skipped.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.UtilityMenuClickContext;
import com.dragonminez.client.gui.UtilityMenuScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Remembers which mouse button is pressed while the utility menu handles a
 * click, so slot selection can tell right-clicks apart.
 */
@Mixin(value = UtilityMenuScreen.class, remap = false)
public abstract class UtilityMenuScreenClickMixin {

    @Inject(method = "m_6375_", at = @At("HEAD"), remap = false)
    private void noea$rememberMouseButton(
            double mouseX, double mouseY, int button,
            CallbackInfoReturnable<Boolean> callback) {
        // begin runs before any of the original handler, so slot code reached from it already sees
        // the button.
        UtilityMenuClickContext.begin(button);
    }

    @Inject(method = "m_6375_", at = @At("RETURN"), remap = false)
    private void noea$clearMouseButton(
            double mouseX, double mouseY, int button,
            CallbackInfoReturnable<Boolean> callback) {
        // end runs at every normal return, whether the handler reported true or false.
        UtilityMenuClickContext.end();
    }
}
