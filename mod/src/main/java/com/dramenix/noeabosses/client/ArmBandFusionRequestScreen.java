/*
 * Shows a prompt asking the local player to accept or decline a fusion request from the named
 * controller, and answers the server through V095Network.respondArmBand. The static open method
 * builds the screen with a deadline. Each tick checks the countdown and declines automatically at
 * zero. Accept, Decline and any other close all go through the responded flag, so one screen never
 * sends more than one answer for its request id. Rendering repeats the panel geometry used for
 * button layout.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V095Network;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ArmBandFusionRequestScreen extends Screen {
    private final UUID requestId;
    private final String controllerName;
    /**
     * Deadline on the same millisecond clock as Util.m_137550_; a zero or negative timeout makes
     * it the construction time, so the first tick declines.
     */
    private final long expiresAt;
    /**
     * Set before the first answer is sent; every later answer path checks it and does nothing.
     */
    private boolean responded;

    private ArmBandFusionRequestScreen(UUID requestId, String controllerName, int timeoutSeconds) {
        super(Component.m_237113_("Arm Band Fusion Request"));
        this.requestId = requestId;
        this.controllerName = controllerName;
        // The 1000L literal keeps the multiplication in long, so large timeouts cannot overflow
        // int.
        expiresAt = Util.m_137550_() + Math.max(0, timeoutSeconds) * 1000L;
    }
    public static void open(UUID requestId, String controllerName, int timeoutSeconds) {
        final Minecraft minecraft = Minecraft.m_91087_();
        // Without a player or a request id no screen opens and no answer is sent.
        if (minecraft.f_91074_ == null || requestId == null)
            return;
        minecraft.m_91152_(new ArmBandFusionRequestScreen(requestId, controllerName, timeoutSeconds));
    }
    private int remainingSeconds() {
        // Rounds up, so 1,001 ms left shows 2 and 1 ms left shows 1; the value reaches 0 only once
        // the deadline has passed, which is when the tick auto-declines.
        return (int) Math.max(0L, (expiresAt - Util.m_137550_() + 999L) / 1000L);
    }
    @Override
    public void m_86600_() {
        if (!responded && remainingSeconds() == 0) {
            respond(false);
        }
    }
    @Override
    protected void m_7856_() {
        // Panel width is clamped to 240..320; at width 300 it is 260, giving buttons (260-30)/2 =
        // 115 px at left+10 and left+135, with 10 px margins on both sides and between them.
        int panel = Math.min(320, Math.max(240, f_96543_ - 40));
        int left = (f_96543_ - panel) / 2;
        // Places the 20 px buttons between h/2+28 and h/2+48, inside the panel that render draws
        // from h/2-70 to h/2+56.
        int y = f_96544_ / 2 + 28;
        int buttonWidth = (panel - 30) / 2;
        m_142416_(Button.m_253074_(Component.m_237113_("Accept"), button -> respond(true))
                .m_252987_(left + 10, y, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Decline"), button -> respond(false))
                .m_252987_(left + 20 + buttonWidth, y, buttonWidth, 20).m_253136_());
    }
    private void respond(boolean accepted) {
        if (responded)
            return;
        responded = true;
        V095Network.respondArmBand(requestId, accepted);
        // Goes straight to the base close; responded is already true, so the override would add
        // nothing.
        super.m_7379_();
    }
    @Override
    public void m_7379_() {
        // Closing without pressing a button counts as a decline.
        if (!responded) {
            responded = true;
            V095Network.respondArmBand(requestId, false);
        }
        super.m_7379_();
    }
    @Override
    public boolean m_7043_() {
        return false;
    }
    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // Must match the layout in m_7856_, or the buttons drift off the drawn panel.
        int panel = Math.min(320, Math.max(240, f_96543_ - 40));
        int left = (f_96543_ - panel) / 2;
        int top = f_96544_ / 2 - 70;
        graphics.m_280509_(left, top, left + panel, top + 126, 0xEF101420);
        graphics.m_280509_(left, top, left + panel, top + 3, 0xFF9C63FF);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 14, 0xFFFFFFFF);
        // The invitation text is limited to the panel width minus 20 px.
        graphics.m_280653_(f_96547_, Component.m_237113_(f_96547_.m_92834_(controllerName + " invites you to fuse.", panel - 20)),
                f_96543_ / 2, top + 42, 0xFFE8DFFF);
        graphics.m_280653_(f_96547_, Component.m_237113_("They will control the Fusion."), f_96543_ / 2, top + 57, 0xFFBFA7E8);
        graphics.m_280653_(f_96547_, Component.m_237113_("Request expires in " + remainingSeconds() + " seconds."),
                f_96543_ / 2, top + 72, 0xFFAAAAAA);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
