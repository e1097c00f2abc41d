// Stand-in for the host mod's player model: model, texture and animation locations for a model name and texture variant
package com.dragonminez.client.model;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class DMZPlayerModel<T extends AbstractClientPlayer & GeoAnimatable> extends GeoModel<T> {
    private final String model;
    private final String texture;

    public DMZPlayerModel(String model, String texture) {
        this.model = model.isEmpty() ? "player" : model;
        this.texture = texture.isEmpty() ? this.model : texture;
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/" + this.model + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/" + this.texture + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/races/player.animation.json");
    }
}
