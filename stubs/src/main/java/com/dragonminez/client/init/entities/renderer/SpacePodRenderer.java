// Stand-in for the host mod's space pod renderer: a GeckoLib renderer of the pod model
package com.dragonminez.client.init.entities.renderer;

import com.dragonminez.common.init.entities.SpacePodEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SpacePodRenderer extends GeoEntityRenderer<SpacePodEntity> {
    public SpacePodRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(SpacePodEntity pod) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/space_pod.geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(SpacePodEntity pod) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/space_pod.png");
            }

            @Override
            public ResourceLocation getAnimationResource(SpacePodEntity pod) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/space_pod.animation.json");
            }
        });
    }
}
