package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.Entity;

/** The player's hands on the client through the console's input lines: pressing a key, reading the open screen, clicking its buttons. */
final class ScreenInput {
    /** Presses and lets go the mapping's key. */
    static List<String> press(KeyMapping mapping) {
        return GameSession.play("!key " + mapping.m_90860_());
    }

    static Screen screen() {
        return GameSession.get().minecraft().f_91080_;
    }

    /** Clicks the shown, active button with this label. */
    static List<String> click(String label) {
        List<String> shown = GameSession.play("!click " + label);
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("[hands]")), shown.toString());
        return shown;
    }

    /** Types the text into the focused text field, in place of what it held. */
    static List<String> type(String text) {
        List<String> shown = GameSession.play("!type " + text);
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("[hands]")), shown.toString());
        return shown;
    }

    /** Looks at the entity and right-clicks it. */
    static List<String> interact(Entity target) {
        GameSession.play("!look " + target.m_20149_());
        return GameSession.play("!interact");
    }

    static void close() {
        GameSession.get().minecraft().m_91152_(null);
    }

    private ScreenInput() {
    }
}
