// Stand-in for the game's input constants: key types and keys by code
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);
    private static final Set<Integer> KEYS_DOWN = new HashSet<>();

    /**
     * The window argument is ignored and the answer comes only from keys set through setKeyDown,
     * where the game reads the key state of that window from GLFW.
     */
    public static boolean m_84830_(long window, int key) {
        return KEYS_DOWN.contains(key);
    }

    /** The keys held now, put back by the returned action (see KeyMapping.keep). */
    public static Runnable keep() {
        Set<Integer> kept = new HashSet<>(KEYS_DOWN);
        return () -> {
            KEYS_DOWN.clear();
            KEYS_DOWN.addAll(kept);
        };
    }

    /** No key held, as on a client just started. */
    public static void releaseAll() {
        KEYS_DOWN.clear();
    }

    public static void setKeyDown(int key, boolean down) {
        if (down) {
            KEYS_DOWN.add(key);
        } else {
            KEYS_DOWN.remove(key);
        }
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return this.keys.computeIfAbsent(value, code -> new Key(this, code));
        }

        public Key m_84895_(int value) {
            return getOrCreate(value);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return this.type;
        }

        public Type m_84868_() {
            return this.type;
        }

        public int getValue() {
            return this.value;
        }

        public int m_84873_() {
            return this.value;
        }
    }
}
