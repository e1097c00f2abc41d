// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from the context
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final EntityModelSet modelSet;
        private final Font font;

        public Context(EntityRenderDispatcher entityRenderDispatcher, EntityModelSet modelSet, Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.modelSet = modelSet;
            this.font = font;
        }

        public EntityRenderDispatcher m_174022_() {
            return this.entityRenderDispatcher;
        }

        public ModelPart m_174023_(ModelLayerLocation layer) {
            return this.modelSet.m_171103_(layer);
        }

        public Font m_174028_() {
            return this.font;
        }
    }
}
