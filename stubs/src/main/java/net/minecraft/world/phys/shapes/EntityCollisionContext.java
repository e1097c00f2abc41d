// Stand-in for Minecraft's EntityCollisionContext: a collision query made for an entity (or none)
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * Reads the entity's Y on each call; Minecraft's context fixes it at creation.
 */
public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);

    private final Entity entity;

    public EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    /** getEntity */
    public Entity m_193113_() {
        return entity;
    }

    @Override
    public boolean m_6513_(VoxelShape shape, BlockPos pos, boolean canAscend) {
        if (entity == null) {
            return canAscend;
        }
        return entity.m_20186_() > pos.m_123342_() + shape.topY() - 1.0E-5D;
    }
}
