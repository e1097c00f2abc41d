/*
 * Registers client renderers on the mod bus and adds extra render layers to renderers that already
 * exist. The base encounter entity gets its fixed-texture renderer, while NOEA_FRIEZA, NOEA_CELL,
 * NOEA_KID_BUU and NOEA_DESTROYER share one provider that builds the saga renderer from the main
 * mod. Each other listed entity type and the display block entity get their own renderer
 * constructor. When layers are added, both player skin renderers get the back-symbol layer, and
 * every registered non-MISC entity type whose renderer is a living-entity renderer gets the fusion
 * accessory layer.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceBlocks;
import com.dramenix.noeabosses.DeepSpaceEntities;
import com.dramenix.noeabosses.NoeaDestroyerEntities;
import com.dramenix.noeabosses.NoeaEntities;
import com.dramenix.noeabosses.V090Entities;
import com.dragonminez.client.init.entities.renderer.MasterEntityRenderer;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NoeaClientEvents {
    /**
     * A single instance is reused for several types; the class has no fields, so sharing it
     * carries no state between them.
     */
    private static final EntityRendererProvider NOEA_RENDERER_PROVIDER = new NoeaRendererProvider();

    private NoeaClientEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(NoeaEntities.NOEA.get(), NoeaEncounterRenderer::new);
        event.registerEntityRenderer(NoeaEntities.NOEA_FRIEZA.get(), NOEA_RENDERER_PROVIDER);
        event.registerEntityRenderer(NoeaEntities.NOEA_CELL.get(), NOEA_RENDERER_PROVIDER);
        event.registerEntityRenderer(NoeaEntities.NOEA_KID_BUU.get(), NOEA_RENDERER_PROVIDER);
        event.registerEntityRenderer(NoeaDestroyerEntities.NOEA_DESTROYER.get(), NOEA_RENDERER_PROVIDER);
        event.registerEntityRenderer(NoeaEntities.SPARRING_MASTER.get(), SparringMasterRenderer::new);
        event.registerEntityRenderer(NoeaEntities.TOURNAMENT_ANNOUNCER.get(), TournamentAnnouncerRenderer::new);
        event.registerEntityRenderer(NoeaEntities.GRAND_PRIEST.get(), MasterEntityRenderer::new);
        event.registerEntityRenderer(NoeaEntities.FUSION_EXPERT_BULMA.get(), FusionExpertBulmaRenderer::new);
        event.registerEntityRenderer(NoeaEntities.FORM_DESIGNER.get(), FormDesignerRenderer::new);
        event.registerEntityRenderer(DeepSpaceEntities.PLANET.get(), DeepSpaceSphereRenderer.Planet::new);
        event.registerEntityRenderer(DeepSpaceEntities.ALIEN_INHABITANT.get(), AlienInhabitantRenderer::new);
        event.registerEntityRenderer(DeepSpaceEntities.MAJIN_GOO.get(), MajinGooRenderer::new);
        event.registerEntityRenderer(DeepSpaceEntities.ASTEROID.get(), DeepSpaceSphereRenderer.Asteroid::new);
        event.registerEntityRenderer(DeepSpaceEntities.SUPER_DRAGON_BALL.get(), SuperDragonBallRenderer::new);
        event.registerEntityRenderer(DeepSpaceEntities.SUPER_SHENRON.get(), SuperShenronRenderer::new);
        event.registerEntityRenderer(DeepSpaceEntities.PLANET_EXPLOSION.get(), DeepSpaceExplosionRenderer::new);
        event.registerEntityRenderer(DeepSpaceEntities.BLACK_HOLE.get(), DeepSpaceBlackHoleRenderer::new);
        event.registerEntityRenderer(DeepSpaceEntities.VOID_PREDATOR.get(), VoidPredatorRenderer::new);
        // Both thrown items use the standard thrown-item renderer, which draws the entity's item
        // as a camera-facing sprite.
        event.registerEntityRenderer(V090Entities.THROWN_SENZU_BEAN.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(V090Entities.THROWN_POTARA.get(), ThrownItemRenderer::new);
        // The display block uses a block-entity renderer, which is registered separately from the
        // entity renderers.
        event.registerBlockEntityRenderer(DeepSpaceBlocks.SUPER_DRAGON_BALL_DISPLAY_ENTITY.get(),
                SuperDragonBallDisplayRenderer::new);
    }

    @SubscribeEvent
    public static void registerPlayerLayers(EntityRenderersEvent.AddLayers event) {
        // Both the wide-arm and slim skin renderers are covered, so players on either model can
        // show the symbol; a missing renderer is skipped inside addNamekianLayers.
        addNamekianLayers(event.getSkin("default"));
        addNamekianLayers(event.getSkin("slim"));

        // Walks every type in the Forge entity registry, so types from other mods can receive the
        // fusion layer too.
        for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) {
            addFusionMobLayer(event, entityType);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addFusionMobLayer(EntityRenderersEvent.AddLayers event, EntityType<?> entityType) {
        // Null types and types in the MISC category are skipped before any renderer lookup.
        if (entityType == null || entityType.m_20674_() == MobCategory.MISC) {
            return;
        }

        try {
            // The raw cast lets the wildcard type fit getRenderer's generic bound; a null result
            // adds nothing.
            LivingEntityRenderer<?, ?> renderer = event.getRenderer((EntityType) entityType);
            if (renderer != null) {
                addFusionMobLayer(renderer);
            }
        } catch (ClassCastException ignored) {
            // the registered renderer is not a living entity renderer
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addFusionMobLayer(LivingEntityRenderer<?, ?> renderer) {
        // The raw cast to a layer parent is needed because the renderer's entity and model types
        // are unknown here; the new layer goes after any existing ones.
        renderer.m_115326_(new FusionMobAccessoryLayer((RenderLayerParent) renderer));
    }

    private static void addNamekianLayers(PlayerRenderer renderer) {
        if (renderer != null) {
            // The layer gets the player renderer as its parent, which is how it reaches the player
            // model's body part when it draws.
            renderer.m_115326_(new OrangeNamekianSymbolLayer(renderer));
        }
    }

    private static final class NoeaRendererProvider implements EntityRendererProvider {
        @Override
        public EntityRenderer m_174009_(Context context) {
            return new DBSagasRenderer(context);
        }
    }
}
