/*
 * Wires one button into the NPC dialogue screen by hand. layout creates it once and pins it near
 * the right edge. render draws it after the screen. mouseClicked and keyPressed offer it each
 * event before the screen's own handling. Pressing it opens the services screen with this dialogue
 * as parent.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.DmzTextButton;
import com.dramenix.noeabosses.client.NoeaNpcServicesScreen;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.gui.dialogue.NpcDialogueScreen;
import com.dragonminez.common.init.entities.MastersEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the Noea services button to the NPC dialogue screen. The rendered button and
 * this click path are one component, so the image and gameplay target cannot come apart.
 */
@Mixin(value = NpcDialogueScreen.class, remap = false)
public abstract class QuestNPCDialogueSparMixin extends ScaledScreen {
    @Shadow @Final private String npcId;
    @Shadow @Final private int entityId;

    /**
     * Null until the first layout; every other hook does nothing while it is null.
     */
    @Unique private DmzTextButton noea$services;

    protected QuestNPCDialogueSparMixin(Component title) { super(title); }

    @Inject(method = "layout", at = @At("TAIL"), require = 1)
    private void noea$placeServices(CallbackInfo ci) {
        if (noea$services == null) {
            noea$services = new DmzTextButton(
                    0, 8, 120, 20, Component.m_237113_("Noea Services [Alt+N]"), () -> {
                        // Decided when pressed, not when built. A missing level or a non-master
                        // entity gives false.
                        boolean master = f_96541_.f_91073_ != null
                                && f_96541_.f_91073_.m_6815_(entityId) instanceof MastersEntity;
                        f_96541_.m_91152_(new NoeaNpcServicesScreen(this, npcId, entityId, master));
                    });
        }
        // layout can run more than once; the contains check re-adds the button only when absent,
        // so it is never listed twice.
        if (!m_6702_().contains(noea$services)) m_7787_(noea$services);
        // 128 is the 120-wide button plus an 8 margin. For f_96543_ = 300 the button sits at x =
        // 172; for f_96543_ = 100 it clamps to 4.
        noea$services.m_252865_(Math.max(4, f_96543_ - 128));
    }

    @Inject(method = "render", at = @At("TAIL"), remap = true, require = 1)
    private void noea$renderServices(GuiGraphics g, int x, int y, float partial, CallbackInfo ci) {
        if (noea$services != null) noea$services.m_88315_(g, x, y, partial);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true, remap = true, require = 1)
    private void noea$clickServices(double x, double y, int button, CallbackInfoReturnable<Boolean> ci) {
        // Setting the return value at HEAD cancels the screen's own click handling, so a hit on
        // the button goes no further.
        if (noea$services != null && noea$services.m_6375_(x, y, button)) ci.setReturnValue(true);
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true, remap = true, require = 1)
    private void noea$keyServices(int key, int scan, int modifiers, CallbackInfoReturnable<Boolean> ci) {
        if (noea$services == null) return;
        // Alt+N fires the button regardless of focus. Other keys reach it only when m_93696_ is
        // true, and they stop there only if the button consumes them.
        if (key == GLFW.GLFW_KEY_N && (modifiers & GLFW.GLFW_MOD_ALT) != 0) {
            noea$services.m_5691_(); ci.setReturnValue(true);
        } else if (noea$services.m_93696_() && noea$services.m_7933_(key, scan, modifiers)) {
            ci.setReturnValue(true);
        }
    }
}
