/*
 * Adds a prank mode to the death screen. It starts when the pending flag in
 * HakaiDeathPrankClientState is consumed during init or when the bridge method is called. The
 * normal widgets are then cleared and only a "Delete Game" button is shown. Pressing it marks the
 * prank revealed and reinitialises the screen, which brings back the normal buttons, and render
 * then draws "Just joking!" above them.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.HakaiDeathPrankClientState;
import com.dramenix.noeabosses.client.HakaiDeathScreenBridge;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DeathScreen.class)
public abstract class HakaiDeathScreenMixin extends Screen implements HakaiDeathScreenBridge {
    @Unique private boolean noeabosses$hakaiPrank;
    @Unique private boolean noeabosses$revealed;

    protected HakaiDeathScreenMixin(net.minecraft.network.chat.Component title) { super(title); }

    @Inject(method = "init", at = @At("TAIL"))
    private void noeabosses$installHakaiChoice(CallbackInfo ci) {
        // The pending flag is only consumed while the prank is off, so a re-init after the prank
        // has started neither consumes it again nor resets it.
        if (!noeabosses$hakaiPrank) noeabosses$hakaiPrank = HakaiDeathPrankClientState.consume();
        if (noeabosses$hakaiPrank && !noeabosses$revealed) noeabosses$showDeleteGameOnly();
    }

    @Override
    public void noeabosses$activateHakaiPrank() {
        // Consumes any pending flag here too, so a later init of another death screen does not
        // start the prank a second time.
        HakaiDeathPrankClientState.consume();
        noeabosses$hakaiPrank = true;
        noeabosses$revealed = false;
        noeabosses$showDeleteGameOnly();
    }

    @Unique
    private void noeabosses$showDeleteGameOnly() {
        this.m_169413_();
        this.m_142416_(Button.m_253074_(Component.m_237113_("Delete Game"), button -> {
            this.noeabosses$revealed = true;
            // Clearing first and then calling init runs the original init again; with the prank
            // revealed, the TAIL hook leaves its normal buttons in place.
            this.m_169413_();
            this.m_7856_();
        }).m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ / 4 + 72, 200, 20).m_253136_());
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void noeabosses$renderPunchline(GuiGraphics graphics, int mouseX, int mouseY, float partial,
                                            CallbackInfo ci) {
        if (noeabosses$hakaiPrank && noeabosses$revealed) {
            // Drawn centred, 16 pixels above where the "Delete Game" button sat.
            graphics.m_280137_(this.f_96547_, "Just joking!", this.f_96543_ / 2, this.f_96544_ / 4 + 56, 0xFFFF66);
        }
    }
}
