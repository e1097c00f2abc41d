/*
 * Client-only MOD-bus subscriber that wires renderers and layers. registerRenderers binds each
 * entity and block entity type to a renderer factory, with the NOEA boss variants sharing one
 * provider. registerPlayerLayers adds both Namekian layers to both player skins. It also adds
 * the fusion accessory layer to every registered non-MISC entity type whose renderer is a
 * living-entity renderer.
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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Shared client registration for NOEA entity renderers and player layers. */
@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NoeaClientEvents {

    /**
     * One stateless provider serves four entity types; each call builds a new DBSagasRenderer, so
     * the types never share a renderer object.
     */
    private static final EntityRendererProvider NOEA_RENDERER_PROVIDER = new NoeaRendererProvider();

    private NoeaClientEvents() { }

    @SubscribeEvent
    public static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType casts let the constructor references be passed without matching
        // generic parameters.
        event.registerEntityRenderer(
                (EntityType) NoeaEntities.TRAINING_DUMMY.get(),
                TrainingDummyRenderer::new);
        event.registerEntityRenderer(
                (EntityType) NoeaEntities.NOEA.get(),
                NoeaEncounterRenderer::new);
        // Frieza, Cell, Kid Buu and the Destroyer variants all render through the shared provider.
        event.registerEntityRenderer((EntityType) NoeaEntities.NOEA_FRIEZA.get(), NOEA_RENDERER_PROVIDER);
        event.registerEntityRenderer((EntityType) NoeaEntities.NOEA_CELL.get(), NOEA_RENDERER_PROVIDER);
        event.registerEntityRenderer((EntityType) NoeaEntities.NOEA_KID_BUU.get(), NOEA_RENDERER_PROVIDER);
        event.registerEntityRenderer(
                (EntityType) NoeaDestroyerEntities.NOEA_DESTROYER.get(), NOEA_RENDERER_PROVIDER);
        event.registerEntityRenderer(
                (EntityType) NoeaEntities.SPARRING_MASTER.get(),
                SparringMasterRenderer::new);
        event.registerEntityRenderer(
                (EntityType) NoeaEntities.TOURNAMENT_ANNOUNCER.get(),
                TournamentAnnouncerRenderer::new);
        event.registerEntityRenderer(
                (EntityType) NoeaEntities.GRAND_PRIEST.get(), MasterEntityRenderer::new);
        event.registerEntityRenderer(
                (EntityType) NoeaEntities.FUSION_EXPERT_BULMA.get(),
                FusionExpertBulmaRenderer::new);
        event.registerEntityRenderer(
                (EntityType) NoeaEntities.FORM_DESIGNER.get(),
                FormDesignerRenderer::new);
        event.registerEntityRenderer(
                (EntityType) DeepSpaceEntities.PLANET.get(),
                DeepSpaceSphereRenderer.Planet::new);
        event.registerEntityRenderer(
                (EntityType) DeepSpaceEntities.ALIEN_INHABITANT.get(),
                AlienInhabitantRenderer::new);
        event.registerEntityRenderer(
                (EntityType) DeepSpaceEntities.MAJIN_GOO.get(),
                MajinGooRenderer::new);
        event.registerEntityRenderer(
                (EntityType) DeepSpaceEntities.ASTEROID.get(),
                DeepSpaceSphereRenderer.Asteroid::new);
        event.registerEntityRenderer(
                (EntityType) DeepSpaceEntities.SUPER_DRAGON_BALL.get(),
                SuperDragonBallRenderer::new);
        event.registerEntityRenderer(
                (EntityType) DeepSpaceEntities.SUPER_SHENRON.get(),
                SuperShenronRenderer::new);
        event.registerEntityRenderer(
                (EntityType) DeepSpaceEntities.PLANET_EXPLOSION.get(),
                DeepSpaceExplosionRenderer::new);
        event.registerEntityRenderer(
                (EntityType) DeepSpaceEntities.BLACK_HOLE.get(),
                DeepSpaceBlackHoleRenderer::new);
        event.registerEntityRenderer(
                (EntityType) DeepSpaceEntities.VOID_PREDATOR.get(),
                VoidPredatorRenderer::new);
        // Both thrown items reuse the stock ThrownItemRenderer instead of a custom one.
        event.registerEntityRenderer((EntityType) V090Entities.THROWN_SENZU_BEAN.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer((EntityType) V090Entities.THROWN_POTARA.get(), ThrownItemRenderer::new);
        // Block entity renderers are registered in the same event as entity renderers.
        event.registerBlockEntityRenderer(
                (BlockEntityType) DeepSpaceBlocks.SUPER_DRAGON_BALL_DISPLAY_ENTITY.get(),
                SuperDragonBallDisplayRenderer::new);
    }

    @SubscribeEvent
    public static void registerPlayerLayers(final EntityRenderersEvent.AddLayers event) {
        // The default and slim skins are two separate renderers, so the layer is added to each;
        // the cast goes through Object, and a null skin is skipped in addNamekianLayers.
        addNamekianLayers((PlayerRenderer) (Object) event.getSkin("default"));
        addNamekianLayers((PlayerRenderer) (Object) event.getSkin("slim"));
        // Walks every registered entity type, including those from other mods.
        for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) addFusionMobLayer(event, entityType);
    }

    private static void addFusionMobLayer(final EntityRenderersEvent.AddLayers event,
                                          final EntityType<?> entityType) {
        // Null types and the MISC category are skipped before any renderer lookup.
        if (entityType == null || entityType.m_20674_() == MobCategory.MISC) return;
        try {
            // Assigning the result to LivingEntityRenderer throws ClassCastException for other
            // renderer kinds; the catch below skips those types, and a null renderer is skipped
            // too.
            LivingEntityRenderer renderer = event.getRenderer((EntityType) entityType);
            if (renderer != null) renderer.m_115326_(
                    new FusionMobAccessoryLayer<>((RenderLayerParent) renderer));
        } catch (ClassCastException ignored) {
            // Not a living-entity renderer; skip it.
        }
    }

    private static void addNamekianLayers(final PlayerRenderer renderer) {
        if (renderer != null) renderer.m_115326_(
                new OrangeNamekianSymbolLayer((RenderLayerParent) renderer));
        if (renderer != null) renderer.m_115326_(
                new GiantNamekianInnerArmLayer((RenderLayerParent) renderer));
    }

    /**
     * Stateless factory behind NOEA_RENDERER_PROVIDER; it only needs the context to build each
     * renderer.
     */
    private static final class NoeaRendererProvider implements EntityRendererProvider {
        @Override
        public EntityRenderer m_174009_(final EntityRendererProvider.Context context) {
            return new DBSagasRenderer(context);
        }
    }
}
