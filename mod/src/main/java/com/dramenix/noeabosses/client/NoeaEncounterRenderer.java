/*
 * Renders the encounter entity through the no-cull saga renderer, binding one fixed texture from
 * the dragonminez namespace to every instance.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.entity.NoeaEncounterEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class NoeaEncounterRenderer extends NoCullSagaRenderer<NoeaEncounterEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "dragonminez",
            "textures/entity/sagas/noea_destroyer.png"
    );

    public NoeaEncounterRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(NoeaEncounterEntity entity) {
        // Ignores the entity argument and returns the same shared location, so no entity state can
        // change which texture is used.
        return TEXTURE;
    }
}
