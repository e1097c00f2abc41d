// Stand-in for the host mod's player model: the geometry for the player's race and body preset or active form's own model, the race texture, the head turned to the look, and the chest bone shown for female bodies
package com.dragonminez.client.model;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import java.util.Locale;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class DMZPlayerModel<T extends AbstractClientPlayer & GeoAnimatable> extends GeoModel<T> {
    private static final float DEGREES_TO_RADIANS = (float) Math.PI / 180.0F;
    private final String model;
    private final String texture;

    public DMZPlayerModel(String model, String texture) {
        this.model = model;
        this.texture = texture;
    }

    @Override
    public ResourceLocation getTextureResource(T player) {
        String name = !this.texture.isEmpty() ? this.texture : StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getCharacter().getRaceName()).orElse("human");
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/" + name + ".png");
    }

    @Override
    public ResourceLocation getModelResource(T player) {
        String name = !this.model.isEmpty() ? this.model : StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> {
            Character character = stats.getCharacter();
            String form = character.getActiveForm();
            FormConfig.FormData data = form == null || form.isEmpty() ? null : character.getActiveFormData();
            return data != null && data.hasCustomModel() ? data.getCustomModel() : resolveModel(character);
        }).orElse("human");
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/" + name + ".geo.json");
    }

    @Override
    public ResourceLocation getAnimationResource(T player) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/races/player.animation.json");
    }

    /** The race's model for the base preset, else the race's model for the preset. */
    public String resolveModel(Character character) {
        String race = character.getRaceName() == null || character.getRaceName().isEmpty() ? "human" : character.getRaceName();
        if (character.getBodyType() == 0) return race.toLowerCase(Locale.ROOT);
        return race.toLowerCase(Locale.ROOT) + "_" + character.getBodyType();
    }

    @Override
    public void setCustomAnimations(T player, long instanceId, AnimationState<T> state) {
        EntityModelData look = state.getData(DataTickets.ENTITY_MODEL_DATA);
        if (look != null) {
            getBone("head").ifPresent(head -> head.setRotX(-look.headPitch() * DEGREES_TO_RADIANS));
            getBone("head").ifPresent(head -> head.setRotY(-look.netHeadYaw() * DEGREES_TO_RADIANS));
        }
        applyBoobScale(player);
    }

    /** The chest bone shows for female characters of the base body preset and hides for the rest. */
    public void applyBoobScale(T player) {
        boolean shown = StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> stats.getCharacter())
                .map(character -> "female".equals(character.getGender()) && character.getBodyType() == 0)
                .orElse(false);
        getBone("boobas").ifPresent(bone -> bone.setHidden(!shown));
    }
}
