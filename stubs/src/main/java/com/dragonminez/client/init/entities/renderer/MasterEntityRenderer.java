// Stand-in for the host mod's masters renderer: a GeckoLib renderer of the masters model
package com.dragonminez.client.init.entities.renderer;

import com.dragonminez.client.init.entities.model.MasterGlobalModel;
import com.dragonminez.common.init.entities.MastersEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class MasterEntityRenderer<T extends MastersEntity> extends GeoEntityRenderer<T> {
    public MasterEntityRenderer(EntityRendererProvider.Context context) {
        super(context, new MasterGlobalModel<>());
    }
}
