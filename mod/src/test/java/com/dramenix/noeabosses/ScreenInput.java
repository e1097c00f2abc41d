package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** The player's hands on the client: pressing a key, reading the open screen, pressing its buttons. */
final class ScreenInput {
    /** Presses and releases the mapping's key, then lets the game run a line's ticks. */
    static List<String> press(KeyMapping mapping) {
        KeyMapping.m_90837_(mapping.getKey(), true);
        KeyMapping.m_90837_(mapping.getKey(), false);
        return GameSession.play("...");
    }

    static Screen screen() {
        return GameSession.get().minecraft().f_91080_;
    }

    /** Presses the shown, active button with this label, then lets the game run a line's ticks. */
    static List<String> click(String label) {
        Screen screen = screen();
        assertNotNull(screen, "no screen is open");
        for (Object widget : screen.f_169369_) {
            if (widget instanceof AbstractButton button && button.m_6035_().getString().equals(label)) {
                assertTrue(button.f_93624_ && button.f_93623_, label + " is not pressable");
                button.m_5691_();
                return GameSession.play("...");
            }
        }
        return fail("no button " + label + " on " + screen.getClass().getSimpleName());
    }

    static EditBox textBox() {
        for (Object widget : screen().f_169369_) {
            if (widget instanceof EditBox box) return box;
        }
        return fail("no text box on " + screen().getClass().getSimpleName());
    }

    /** Uses the entity with the main hand as the server does: the Forge event first, then the entity's own interaction. */
    static List<String> interact(Entity target) {
        var player = GameSession.get().player();
        if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target))) {
            target.m_6096_(player, InteractionHand.MAIN_HAND);
        }
        return GameSession.play("...");
    }

    static void close() {
        GameSession.get().minecraft().m_91152_(null);
    }

    private ScreenInput() {
    }
}
