// Stand-in for the host mod's saga fighter renderer: a GeckoLib renderer of the saga model
package com.dragonminez.client.init.entities.renderer.sagas;

import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class DBSagasRenderer<T extends DBSagasEntity> extends GeoEntityRenderer<T> {
    public DBSagasRenderer(EntityRendererProvider.Context context) {
        super(context, new DBSagaModel<>());
    }
}
