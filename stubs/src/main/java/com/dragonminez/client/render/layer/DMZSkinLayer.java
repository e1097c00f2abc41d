// Stand-in for the host mod's skin layer: the form whose tint colours the skin, the SSJ4 fur overlay, and the preview flag
package com.dragonminez.client.render.layer;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import net.minecraft.client.player.AbstractClientPlayer;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DMZSkinLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    public static boolean PREVIEW_MODE;

    public record Ssj4Overlay(String key, float[] color, float target) {
    }

    public DMZSkinLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    public static FormConfig.FormData resolveTintForm(StatsData stats) {
        FormConfig.FormData stack = stats.getCharacter().getActiveStackFormData();
        if (stack != null && stack.getTintColor() != null && !stack.getTintColor().isEmpty()) return stack;
        FormConfig.FormData form = stats.getCharacter().getActiveFormData();
        return form != null && form.getTintColor() != null && !form.getTintColor().isEmpty() ? form : null;
    }

    public static Ssj4Overlay resolveSsj4Overlay(StatsData stats) {
        FormConfig.FormData form = stats.getCharacter().getActiveFormData();
        if (form == null || !"ssj4".equalsIgnoreCase(form.getHairType())) return null;
        return new Ssj4Overlay("ssj4", form.getRgbBodyColor2(), 1.0F);
    }
}
