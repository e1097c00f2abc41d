// Stand-in for the host mod's hair presets: the host's preset hair data is not part of the stand-in, so every preset is empty hair; which races grow hair
package com.dragonminez.common.hair;

public class HairManager {
    public static CustomHair getPresetStyle(int preset, HairStyleSlot slot) {
        return new CustomHair();
    }

    public static CustomHair getPresetHair(int preset, String color) {
        return getPresetStyle(preset, HairStyleSlot.BASE);
    }

    public static CustomHair getPresetHairSSJ(int preset, String color) {
        return getPresetStyle(preset, HairStyleSlot.SSJ);
    }

    public static CustomHair getPresetHairSSJ2(int preset, String color) {
        return getPresetStyle(preset, HairStyleSlot.SSJ2);
    }

    public static CustomHair getPresetHairSSJ3(int preset, String color) {
        return getPresetStyle(preset, HairStyleSlot.SSJ3);
    }

    /** Humans and Saiyans grow hair; other races draw their head from the body. */
    public static boolean canUseHair(com.dragonminez.common.stats.character.Character character) {
        String race = character.getRaceName();
        return "human".equalsIgnoreCase(race) || "saiyan".equalsIgnoreCase(race);
    }

    public static CustomHair fromCode(String code) {
        return HairCodec.fromCode(code);
    }
}
