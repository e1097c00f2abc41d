// Stand-in for the host mod's hair layer: hair is drawn by nothing here, so no base colour is published and no pixel detail is wanted
package com.dragonminez.client.render.layer;

import net.minecraft.client.player.AbstractClientPlayer;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DMZHairLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    public DMZHairLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    public static boolean wantsPixelDetail(AbstractClientPlayer player) {
        return false;
    }

    public static float[] getPublishedHairBaseColor(int entityId, long gameTime) {
        return null;
    }
}
