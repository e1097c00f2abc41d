/*
 * Gives eight custom entity types the same DBSagasRenderer when the client mod bus asks for entity
 * renderers. One shared Provider instance is registered for all eight. The game calls it with a
 * renderer context, and each call builds a new DBSagasRenderer.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.WaifuEntities;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WaifuClientEvents {
    private static final EntityRendererProvider PROVIDER = new Provider();

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType casts let the single untyped provider be registered for each type
        // whatever its entity class.
        event.registerEntityRenderer((EntityType) WaifuEntities.MITSURI.get(), PROVIDER);
        event.registerEntityRenderer((EntityType) WaifuEntities.PERONA.get(), PROVIDER);
        event.registerEntityRenderer((EntityType) WaifuEntities.ROXY.get(), PROVIDER);
        event.registerEntityRenderer((EntityType) WaifuEntities.CHIAKI.get(), PROVIDER);
        event.registerEntityRenderer((EntityType) WaifuEntities.FRIEREN.get(), PROVIDER);
        event.registerEntityRenderer((EntityType) WaifuEntities.NAMI.get(), PROVIDER);
        event.registerEntityRenderer((EntityType) WaifuEntities.MIKU.get(), PROVIDER);
        event.registerEntityRenderer((EntityType) WaifuEntities.TETO.get(), PROVIDER);
    }

    /**
     * Raw-type warnings are suppressed because this provider is not tied to any one entity class,
     * so the renderer it returns is unchecked.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final class Provider implements EntityRendererProvider {
        @Override
        public EntityRenderer m_174009_(EntityRendererProvider.Context context) {
            return new DBSagasRenderer(context);
        }
    }

    private WaifuClientEvents() {}
}
