/*
 * Hooks the end of the Dragon Minez player renderer's constructor to append five extra GeckoLib
 * render layers. Each renderer instance thereby gets the Gamma fin, appearance, frost tail,
 * ultra-fusion and fusion-contributor layers after the ones its own constructor registered.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.FusionContributorAnatomyLayer;
import com.dramenix.noeabosses.client.GammaFinLayer;
import com.dramenix.noeabosses.client.MajinAndroidFrostTailLayer;
import com.dramenix.noeabosses.client.UltraFusionLayer;
import com.dramenix.noeabosses.client.V090GeoAppearanceLayer;
import com.dragonminez.client.render.DMZPlayerRenderer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

@Mixin(value = DMZPlayerRenderer.class, remap = false)
public abstract class GammaFinLayerMixin<T extends AbstractClientPlayer & GeoAnimatable> {

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void noeabosses$addGammaFinLayer(EntityRendererProvider.Context context,
                                             GeoModel<T> model, CallbackInfo callback) {
        // The cast through Object is needed because the mixin class is not a subtype of its target
        // at compile time; at runtime this is the renderer.
        DMZPlayerRenderer<T> self = (DMZPlayerRenderer<T>) (Object) this;
        // Added in this fixed order after the constructor has returned, so these layers follow
        // every stock layer in the list.
        self.addRenderLayer(new GammaFinLayer<>(self));
        self.addRenderLayer(new V090GeoAppearanceLayer<T>(self));
        self.addRenderLayer(new MajinAndroidFrostTailLayer<T>(self));
        self.addRenderLayer(new UltraFusionLayer<T>(self));
        self.addRenderLayer(new FusionContributorAnatomyLayer<T>(self));
    }
}
