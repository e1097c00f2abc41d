// Stand-in for the host mod's hair style slots: one per hair type, looked up by type name
package com.dragonminez.common.hair;

import java.util.Locale;

public enum HairStyleSlot {
    BASE, SSJ, SSJ2, SSJ3, SSJ4;

    public static HairStyleSlot byHairType(String hairType) {
        String type = hairType == null ? "" : hairType.toUpperCase(Locale.ROOT);
        for (HairStyleSlot slot : values()) if (slot.name().equals(type)) return slot;
        return BASE;
    }
}
