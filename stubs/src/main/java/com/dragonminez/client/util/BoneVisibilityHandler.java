// Stand-in for the host mod's bone visibility: each frame shows the player model's bones the race, body preset and form have and hides the rest; hide or show bones of a model
package com.dragonminez.client.util;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import java.util.Locale;
import net.minecraft.client.player.AbstractClientPlayer;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class BoneVisibilityHandler {
    public static void setHiddenRecursive(GeoBone bone, boolean hidden) {
        bone.setHidden(hidden);
        for (GeoBone child : bone.getChildBones()) setHiddenRecursive(child, hidden);
    }

    public static void setBonesHidden(BakedGeoModel model, boolean hidden, String... names) {
        for (String name : names) model.getBone(name).ifPresent(bone -> bone.setHidden(hidden));
    }

    /**
     * The outer skin layers show over the player's own skin only (human and Saiyan base preset); the Saiyan tail
     * while the character has one; the Majin tail for Majins; the form's bones while a form is active.
     */
    public static void updateVisibility(BakedGeoModel model, AbstractClientPlayer player, GeoRenderLayer<?> layer) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return;
        Character character = stats.getCharacter();
        String race = character.getRaceName() == null ? "" : character.getRaceName().toLowerCase(Locale.ROOT);
        boolean playerSkin = ("human".equals(race) || "saiyan".equals(race)) && character.getBodyType() == 0;
        setBonesHidden(model, !playerSkin, "body_layer", "right_arm_layer", "left_arm_layer", "right_leg_layer", "left_leg_layer",
                "hat_layer");
        setBonesHidden(model, !character.isHasSaiyanTail(), "tail1");
        setBonesHidden(model, !"majin".equals(race), "tail1m");
        String form = character.getActiveForm();
        setBonesHidden(model, form == null || form.isEmpty(), "form_parts");
    }
}
