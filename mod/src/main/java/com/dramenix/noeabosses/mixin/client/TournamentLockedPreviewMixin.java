/*
 * Checks the collection returned by m_19880_ for the noeabosses.locked_tournament_preview string
 * before DBSagasRenderer computes an entity's render colour. When the string is present, a fixed
 * colour is returned and the original method is skipped. When it is absent, the original colour
 * logic runs unchanged. With require = 0, a missing target method only drops this effect and does
 * not stop mixin loading.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.core.object.Color;

/**
 * Saga entities tagged as a locked tournament preview are drawn as a
 * near-black silhouette.
 */
@Mixin(value = DBSagasRenderer.class, remap = false)
public abstract class TournamentLockedPreviewMixin {

    @Inject(
            method = "getRenderColor(Lcom/dragonminez/common/init/entities/sagas/DBSagasEntity;FI)Lsoftware/bernie/geckolib/core/object/Color;",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private void noeabosses$blackOutLockedTournamentPreview(
            DBSagasEntity entity,
            float partialTick,
            int packedLight,
            CallbackInfoReturnable<Color> callback) {
        if (entity.m_19880_().contains("noeabosses.locked_tournament_preview")) {
            // Each colour channel is 0.015 of full, about 4 out of 255. Alpha stays at 1, so the
            // model remains opaque.
            callback.setReturnValue(Color.ofRGBA(0.015F, 0.015F, 0.015F, 1.0F));
        }
    }
}
