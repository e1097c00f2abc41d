// Stand-in for Forge's renderer events: entity and block entity renderers registered, layers added to renderers.
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;

public class EntityRenderersEvent extends Event {
    /** Listeners name the renderer provider of each entity and block entity type; the maps are the client's. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers;
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers;

        public RegisterRenderers(Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers,
                Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers) {
            this.entityRenderers = entityRenderers;
            this.blockEntityRenderers = blockEntityRenderers;
        }

        /**
         * Forge hands the provider to the game's static entity renderer registry, but this stub
         * only puts it into the map given to its constructor.
         */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
                EntityRendererProvider<T> entityRendererProvider) {
            entityRenderers.put(entityType, entityRendererProvider);
        }

        /**
         * This stub stores the provider only in the constructor's map, whereas Forge registers it
         * with the game's block entity renderer registry.
         */
        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> blockEntityType,
                BlockEntityRendererProvider<T> blockEntityRendererProvider) {
            blockEntityRenderers.put(blockEntityType, blockEntityRendererProvider);
        }
    }

    /** Lets listeners add layers to the built renderers: players' by skin model name, others' by type. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;
        private final Map<String, EntityRenderer<?>> skinMap;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers, Map<String, EntityRenderer<?>> skinMap) {
            this.renderers = renderers;
            this.skinMap = skinMap;
        }

        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<? extends net.minecraft.world.entity.player.Player>> R getSkin(String skinName) {
            return (R) skinMap.get(skinName);
        }

        @SuppressWarnings("unchecked")
        public <T extends LivingEntity, R extends LivingEntityRenderer<T, ?>> R getRenderer(EntityType<? extends T> entityType) {
            return (R) renderers.get(entityType);
        }
    }
}
