/*
 * Intercepts every raw key event before KeyboardHandler handles it. When
 * AerialCombatClient.rawSpecialKey accepts the key, scan code and action, the event is cancelled,
 * so the rest of keyPress never runs for it.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.AerialCombatClient;

import net.minecraft.client.KeyboardHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class CombatExchangeKeyboardMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void noea$combatKey(long window, int key, int scan, int action, int modifiers, CallbackInfo callback) {
        if (AerialCombatClient.rawSpecialKey(key, scan, action)) {
            callback.cancel();
        }
    }
}
