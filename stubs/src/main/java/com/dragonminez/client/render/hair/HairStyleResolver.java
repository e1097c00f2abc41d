// Stand-in for the host mod's hair style resolver: the player's current hair style and colour, with no transition blending
package com.dragonminez.client.render.hair;

import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairStyleSlot;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import net.minecraft.client.player.AbstractClientPlayer;

public class HairStyleResolver {
    public static class Resolved {
        public CustomHair from = new CustomHair();
        public CustomHair to = new CustomHair();
        public float factor;
        public HairStyleSlot fromSlot = HairStyleSlot.BASE;
        public HairStyleSlot toSlot = HairStyleSlot.BASE;
        public float[] rgbFrom;
        public float[] rgbTo;
        public boolean forceColorFrom;
        public boolean forceColorTo;
        public float kiChargeProgress;
        public float auraIntensity;
    }

    public Resolved resolve(AbstractClientPlayer player, StatsData stats, Resolved into) {
        Character character = stats.getCharacter();
        HairStyleSlot slot = character.getActiveFormData() == null ? HairStyleSlot.BASE
                : HairStyleSlot.byHairType(character.getActiveFormData().getHairType());
        CustomHair hair = Character.resolveOwnStyle(character.getHairStyles(), slot);
        into.from = hair == null ? character.emptyHair() : hair;
        into.to = into.from;
        into.factor = 1.0F;
        into.fromSlot = slot;
        into.toSlot = slot;
        into.rgbFrom = character.getRgbHairColor();
        into.rgbTo = into.rgbFrom;
        return into;
    }
}
