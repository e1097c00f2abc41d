/*
 * Changes three methods of IUtilityMenuSlotAdapter based on the slot it wraps. In icon, a slot
 * that implements V090MenuIconProvider can supply its own icon; a null icon keeps the original. In
 * label, the slot's ButtonInfo is checked after the original runs, and when both lines are present
 * and line two is not blank, line two is added to line one. In onSelect, a right-click reported by
 * UtilityMenuClickContext goes to slot.handle and skips the original.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.UtilityMenuClickContext;
import com.dramenix.noeabosses.client.V090MenuIconProvider;
import com.dragonminez.client.gui.radial.IUtilityMenuSlotAdapter;
import com.dragonminez.client.gui.utilitymenu.ButtonInfo;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets addon slots supply their own icon, appends the slot's second line to
 * its label, and forwards right-clicks to the slot.
 */
@Mixin(value = IUtilityMenuSlotAdapter.class, remap = false)
public abstract class UtilityMenuSlotAdapterMixin {

    /**
     * Shadow of the adapter's wrapped slot, which all three hooks read.
     */
    @Shadow @Final private IUtilityMenuSlot slot;

    @Inject(method = "icon", at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$useAddonIcon(
            StatsData stats, CallbackInfoReturnable<ResourceLocation> callback) {
        if (slot instanceof V090MenuIconProvider provider) {
            ResourceLocation icon = provider.noeabosses$menuIcon(stats);
            // The original icon lookup runs only when the provider returns null or the slot is not
            // a provider.
            if (icon != null) {
                callback.setReturnValue(icon);
            }
        }
    }

    @Inject(method = "label", at = @At("RETURN"), cancellable = true, remap = false)
    private void noea$includeAddonState(
            StatsData stats, CallbackInfoReturnable<Component> callback) {
        // slot.render is called once more on each label request, on top of whatever the original
        // label method does.
        ButtonInfo info = slot.render(stats);
        // All three conditions must hold: line one present, line two present, and line two not
        // blank. For example, a line two of "   " leaves the original label.
        if (info != null && info.getLine1() != null && info.getLine2() != null
                && !info.getLine2().getString().isBlank()) {
            // The result chains line one, a single space and line two; it is built from line one,
            // not from the label the original returned.
            callback.setReturnValue(info.getLine1().m_6881_()
                    .m_130946_(" ").m_7220_(info.getLine2()));
        }
    }

    @Inject(method = "onSelect", at = @At("HEAD"), cancellable = true, remap = false)
    private void noea$forwardRightClick(StatsData stats, CallbackInfo callback) {
        // Unless consumeRightClick reports a right-click, the adapter's original onSelect runs
        // unchanged.
        if (!UtilityMenuClickContext.consumeRightClick()) {
            return;
        }
        // The slot is handled with true as its second argument, and cancelling then keeps the
        // adapter's own selection from also running for that click.
        slot.handle(stats, true);
        callback.cancel();
    }
}
