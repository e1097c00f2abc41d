/*
 * Registers entity renderers on the client mod bus. BEERUS_BOSS and WHIS_BOSS from DivineEntities
 * share one Provider that builds a NoCullSagaRenderer. MASTER_BEERUS and MASTER_WHIS from
 * MainEntities use the NoCullMasterRenderer constructor directly.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DivineEntities;
import com.dragonminez.common.init.MainEntities;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DivineClientEvents {
    /**
     * The Provider holds no state; each m_174009_ call builds a new NoCullSagaRenderer from the
     * context it receives.
     */
    private static final EntityRendererProvider PROVIDER = new Provider();

    private DivineClientEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer((EntityType) DivineEntities.BEERUS_BOSS.get(), PROVIDER);
        event.registerEntityRenderer((EntityType) DivineEntities.WHIS_BOSS.get(), PROVIDER);
        event.registerEntityRenderer((EntityType) MainEntities.MASTER_BEERUS.get(), NoCullMasterRenderer::new);
        event.registerEntityRenderer((EntityType) MainEntities.MASTER_WHIS.get(), NoCullMasterRenderer::new);
    }

    private static final class Provider implements EntityRendererProvider {
        @Override
        public EntityRenderer m_174009_(EntityRendererProvider.Context context) {
            return new NoCullSagaRenderer<>(context);
        }
    }
}
