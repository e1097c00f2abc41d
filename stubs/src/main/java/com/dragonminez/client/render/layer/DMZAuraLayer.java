// Stand-in for the host mod's DMZAuraLayer of the player renderer: rendering draws nothing
package com.dragonminez.client.render.layer;

import net.minecraft.client.player.AbstractClientPlayer;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DMZAuraLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    public DMZAuraLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }
}
