/*
 * Hooks Gui's renderHearts at its head and cancels the whole call before any heart is drawn,
 * judging only the captured maxHealth and absorption arguments.
 */
package com.dramenix.noeabosses.mixin.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips vanilla heart rendering when the health total is invalid or too large to draw.
 */
@Mixin(Gui.class)
public abstract class VanillaHealthBudgetMixin {
    @Inject(method = "renderHearts", at = @At("HEAD"), cancellable = true)
    private void noeabosses$boundedHearts(
            GuiGraphics graphics, Player player, int x, int y, int rowHeight, int regen,
            float maxHealth, int health, int lastHealth, int absorption, boolean highlight,
            CallbackInfo callback) {
        // NaN fails every comparison, so isFinite is what catches it. The sum is widened to
        // double; 180 max health with 30 absorption gives 210 and cancels, while 190 with 10 gives
        // exactly 200 and still draws.
        if (!Float.isFinite(maxHealth) || maxHealth < 0 || (double) maxHealth + absorption > 200) {
            callback.cancel();
        }
    }
}
