// Stand-in for the host mod's key bindings: the mappings this add-on reads and those that open the host's menus; a technique slot key is down with its bar's modifier
package com.dragonminez.client.util;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyBinds {
    private static final String CATEGORY = "key.categories.dragonminez";
    public static final KeyMapping BLOCK_KEY = new KeyMapping("key.dragonminez.block", 82, CATEGORY);
    public static final KeyMapping FLY_KEY = new KeyMapping("key.dragonminez.fly", 70, CATEGORY);
    public static final KeyMapping FLIGHT_MODE_KEY = new KeyMapping("key.dragonminez.flight_mode", 88, CATEGORY);
    public static final KeyMapping KI_CHARGE = new KeyMapping("key.dragonminez.ki_charge", 67, CATEGORY);
    public static final KeyMapping KI_SENSE = new KeyMapping("key.dragonminez.ki_sense", 73, CATEGORY);
    public static final KeyMapping LOCK_ON = new KeyMapping("key.dragonminez.lock_on", 258, CATEGORY);
    public static final KeyMapping MENU = new KeyMapping("key.dragonminez.menu", 298, CATEGORY);
    public static final KeyMapping UTILITY_MENU = new KeyMapping("key.dragonminez.utility_menu", 299, CATEGORY);
    public static final KeyMapping FORM_RADIAL = new KeyMapping("key.dragonminez.form_radial", 300, CATEGORY);
    public static final KeyMapping ACTION_RADIAL = new KeyMapping("key.dragonminez.action_radial", 301, CATEGORY);
    public static final KeyMapping ABSORB = new KeyMapping("key.dragonminez.absorb", 76, CATEGORY);
    public static final KeyMapping INSTANT_TRANSMISSION = new KeyMapping("key.dragonminez.instant_transmission", 81, CATEGORY);
    public static final KeyMapping KI_BLAST = new KeyMapping("key.dragonminez.ki_blast", 86, CATEGORY);
    public static final KeyMapping ACTION = new KeyMapping("key.dragonminez.action", 296, CATEGORY);
    public static final KeyMapping[] TECHNIQUE_SLOTS = new KeyMapping[8];

    static {
        for (int slot = 0; slot < TECHNIQUE_SLOTS.length; slot++) {
            // The second bar of slots takes the same four keys, held with Alt.
            TECHNIQUE_SLOTS[slot] = new KeyMapping("key.dragonminez.technique_" + (slot + 1), KeyConflictContext.IN_GAME, slot < 4 ? KeyModifier.NONE : KeyModifier.ALT,
                    InputConstants.Type.KEYSYM, 49 + slot % 4, CATEGORY);
        }
    }

    public static boolean isChordDown(KeyMapping mapping) {
        return mapping.m_90857_() && mapping.getKeyModifier().isActive(null);
    }

    public static boolean isBarModifierActive(KeyModifier modifier) {
        return modifier != null && modifier.isActive(null);
    }
}
