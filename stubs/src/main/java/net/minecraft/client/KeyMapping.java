// Stand-in for the game's key binding: keeps its key, its clicks and whether it is down
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;
    private IKeyConflictContext keyConflictContext;
    private KeyModifier keyModifier = KeyModifier.NONE;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        ALL.put(name, this);
        MAPPINGS.add(this);
    }

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode,
            String category) {
        this(name, type, keyCode, category);
        this.keyConflictContext = keyConflictContext;
    }

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, KeyModifier keyModifier,
            InputConstants.Type type, int keyCode, String category) {
        this(name, keyConflictContext, type, keyCode, category);
        this.keyModifier = keyModifier;
    }

    public KeyModifier getKeyModifier() {
        return this.keyModifier;
    }

    public static void m_90837_(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : MAPPINGS) {
            if (mapping.key.equals(key)) {
                mapping.m_7249_(down);
            }
        }
    }

    public static void m_90854_() {
        for (KeyMapping mapping : MAPPINGS) {
            mapping.clickCount = 0;
            mapping.isDown = false;
        }
    }

    /** The host runs a joined player's light client in this process, with keys of its own: every mapping's state now, put back by the returned action. */
    public static Runnable keep() {
        Map<KeyMapping, int[]> kept = new HashMap<>();
        for (KeyMapping mapping : MAPPINGS) kept.put(mapping, new int[] {mapping.isDown ? 1 : 0, mapping.clickCount});
        return () -> kept.forEach((mapping, state) -> {
            mapping.isDown = state[0] == 1;
            mapping.clickCount = state[1];
        });
    }

    public static KeyMapping get(String name) {
        return ALL.get(name);
    }

    /** getName */
    public String m_90860_() {
        return this.name;
    }

    /**
     * This ignores the key conflict context and modifier, which Forge's isDown also requires to be
     * active.
     */
    public boolean m_90857_() {
        return this.isDown;
    }

    public boolean isDown() {
        return m_90857_();
    }

    public boolean m_90859_() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    /**
     * This counts a click on each press from up, while Minecraft's setDown only sets the flag and
     * its static click counts the clicks.
     */
    public void m_7249_(boolean down) {
        if (down && !this.isDown) {
            this.clickCount++;
        }
        this.isDown = down;
    }

    public InputConstants.Key getKey() {
        return this.key;
    }

    public void m_90848_(InputConstants.Key key) {
        this.key = key;
    }

    public boolean m_90832_(int keysym, int scancode) {
        return keysym == InputConstants.UNKNOWN.m_84873_()
                ? this.key.m_84868_() == InputConstants.Type.SCANCODE && this.key.m_84873_() == scancode
                : this.key.m_84868_() == InputConstants.Type.KEYSYM && this.key.m_84873_() == keysym;
    }

    public boolean m_90830_(int button) {
        return this.key.m_84868_() == InputConstants.Type.MOUSE && this.key.m_84873_() == button;
    }

    /**
     * Minecraft returns the key's translated display name, while this stub returns the raw type
     * and code.
     */
    public Component m_90863_() {
        return Component.m_237113_(this.key.m_84868_() + ":" + this.key.m_84873_());
    }

    @Override
    public int compareTo(KeyMapping other) {
        // This compares the raw name and category strings, while the game compares translated
        // names and orders categories by a fixed table.
        return this.category.equals(other.category) ? this.name.compareTo(other.name)
                : this.category.compareTo(other.category);
    }
}
