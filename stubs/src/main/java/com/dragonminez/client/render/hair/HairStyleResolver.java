// Stand-in for the host mod's hair style resolver: the player's current hair style (none for races without hair) and its colour under the form's tint and the aura, with no transition blending; the hair physics that read the published base colour are not part of the stand-in
package com.dragonminez.client.render.hair;

import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.hair.HairStyleSlot;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import net.minecraft.world.entity.player.Player;

public class HairStyleResolver {
    private static final float AURA_INFLUENCE = 0.25F;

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

    public Resolved resolve(Player player, StatsData stats, Resolved into) {
        Character character = stats.getCharacter();
        HairStyleSlot slot = character.getActiveFormData() == null ? HairStyleSlot.BASE
                : HairStyleSlot.byHairType(character.getActiveFormData().getHairType());
        CustomHair hair = HairManager.canUseHair(character) ? Character.resolveOwnStyle(character.getHairStyles(), slot) : null;
        into.from = hair == null ? character.emptyHair() : hair;
        into.to = into.from;
        // Fixed at 1.0, and from and to are the same style and slot, so any blend by factor lands
        // on the current style.
        into.factor = 1.0F;
        into.fromSlot = slot;
        into.toSlot = slot;
        float[] color = character.getRgbHairColor().clone();
        FormConfig.FormData tint = DMZSkinLayer.resolveTintForm(stats);
        if (tint != null) applyFormTint(color, tint.getRgbTintColor(), (float) tint.getTintIntensity());
        if (stats.getStatus().isAuraActive()) applyAuraTint(color, resolveAuraRgb(player, character), AURA_INFLUENCE);
        into.rgbFrom = color;
        into.rgbTo = color;
        publishBaseColor(player.m_19879_(), player.m_9236_().m_46467_(), character.getRgbHairColor(), color, into.factor);
        return into;
    }

    private static void applyFormTint(float[] rgb, float[] tint, float intensity) {
        if (tint != null) blend(rgb, tint, intensity);
    }

    private static void applyAuraTint(float[] rgb, float[] aura, float influence) {
        if (aura != null) blend(rgb, aura, influence);
    }

    private static void blend(float[] rgb, float[] toward, float amount) {
        for (int i = 0; i < 3; i++) rgb[i] += (toward[i] - rgb[i]) * amount;
    }

    private static float[] resolveAuraRgb(Player player, Character character) {
        return character.getRgbAuraColor();
    }

    private static void publishBaseColor(int entityId, long gameTime, float[] base, float[] retained, float storedFactor) {
    }
}
