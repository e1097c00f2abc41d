// Stand-in for Minecraft's ModelLayers: model layer ids
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * This stub has only three layers; Minecraft's ModelLayers has many more.
 */
public final class ModelLayers {
    public static final ModelLayerLocation f_171162_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player"), "main");
    public static final ModelLayerLocation f_171164_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player"), "inner_armor");
    public static final ModelLayerLocation f_171166_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player_slim"), "main");

    private ModelLayers() {
    }
}
