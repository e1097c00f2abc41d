// Stand-in for the host mod's DMZCapeLayer of the player renderer: rendering draws nothing
package com.dragonminez.client.render.layer;

import net.minecraft.client.player.AbstractClientPlayer;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DMZCapeLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    public DMZCapeLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }
}
