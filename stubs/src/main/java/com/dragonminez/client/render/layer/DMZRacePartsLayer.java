// Stand-in for the host mod's DMZRacePartsLayer of the player renderer: rendering draws nothing
package com.dragonminez.client.render.layer;

import net.minecraft.client.player.AbstractClientPlayer;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DMZRacePartsLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    public DMZRacePartsLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public GeoRenderer getRenderer() {
        return super.getRenderer();
    }
}
