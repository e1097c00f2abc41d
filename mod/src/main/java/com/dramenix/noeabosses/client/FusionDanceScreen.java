/*
 * Lets the local player enter fusion dance steps and sends each one to the server as a
 * FUSION_DANCE_INPUT request with a fresh number from nextSequence. The buttons and the arrow keys
 * produce the same direction codes, and those codes also index LABELS and STEPS. The screen never
 * advances the dance itself; what it shows comes only from fusionDanceSequence and
 * fusionDanceProgress as last synced into V090ClientState.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V090Action;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.V090Network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The Fusion Dance: shows the steps the server drew for the local player and sends each step,
 * pressed with the arrow keys or the four buttons (0 up, 1 down, 2 left, 3 right). The server
 * judges every step and closes the dance; this screen stays open while steps remain.
 */
public final class FusionDanceScreen extends Screen {
    /**
     * A step letter's position in this string is its LABELS index; any letter not found here is
     * shown as "?".
     */
    private static final String STEPS = "UDLR";
    private static final String[] LABELS = {"\u2191 Up", "\u2193 Down", "\u2190 Left", "\u2192 Right"};

    public FusionDanceScreen() {
        super(Component.m_237113_("Fusion Dance"));
    }

    @Override
    protected void m_7856_() {
        // The four 62-wide buttons start 130 left of centre and sit 66 apart, so direction 3 spans
        // centre+68 to centre+130.
        int center = f_96543_ / 2, y = f_96544_ / 2 + 20;
        for (int direction = 0; direction < 4; direction++) {
            // The loop counter is copied into a local so the button lambda can capture a value
            // that does not change.
            int step = direction;
            m_142416_(Button.m_253074_(Component.m_237113_(LABELS[direction]), button -> step(step))
                    .m_252987_(center - 130 + direction * 66, y, 62, 20).m_253136_());
        }
    }

    private void step(int direction) {
        // Each press is sent at once with -1 and a new sequence number; the screen does not wait
        // for a reply before accepting the next press.
        V090Network.request(V090Action.FUSION_DANCE_INPUT, -1, direction, V090ClientState.nextSequence());
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        int direction = switch (key) {
            case GLFW.GLFW_KEY_UP -> 0;
            case GLFW.GLFW_KEY_DOWN -> 1;
            case GLFW.GLFW_KEY_LEFT -> 2;
            case GLFW.GLFW_KEY_RIGHT -> 3;
            default -> -1;
        };
        // Keys other than the four arrows go to the superclass handling unchanged.
        if (direction < 0) return super.m_7933_(key, scan, mods);
        step(direction);
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int center = f_96543_ / 2, y = f_96544_ / 2 - 40;
        graphics.m_280653_(f_96547_, f_96539_, center, y, 0xFFFFFF);
        var player = Minecraft.m_91087_().f_91074_;
        V090Data data = player == null ? null : V090ClientState.get(player.m_20148_());
        if (data != null && !data.fusionDanceSequence.isEmpty()) {
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < data.fusionDanceSequence.length(); i++) {
                int index = STEPS.indexOf(data.fusionDanceSequence.charAt(i));
                // The arrow is the first character of the label, such as the up arrow for 'U';
                // steps below fusionDanceProgress are drawn as a tick instead.
                String arrow = index < 0 ? "?" : LABELS[index].substring(0, 1);
                shown.append(i < data.fusionDanceProgress ? "\u2713" : arrow).append(' ');
            }
            graphics.m_280137_(f_96547_, shown.toString().trim(), center, y + 20, 0xA8E8FF);
            // Progress counts finished steps from 0, so 2 done out of 5 reads "Step 3 of 5".
            graphics.m_280137_(f_96547_, "Step " + (data.fusionDanceProgress + 1) + " of "
                    + data.fusionDanceSequence.length(), center, y + 34, 0xD0D0D0);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
