// Stand-in for Minecraft's path navigation: keeps a target (a point or an entity) and steers the mob's move control straight at it.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    private Entity targetEntity;
    private double targetX;
    private double targetY;
    private double targetZ;
    private double speedModifier;
    private boolean active;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    /**
     * No pathfinding: always returns true and steers straight at the point; the game builds a path
     * and returns false when none is found.
     */
    public boolean m_26519_(double x, double y, double z, double speed) {
        this.targetEntity = null;
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speedModifier = speed;
        this.active = true;
        return true;
    }

    public boolean m_5624_(Entity entity, double speed) {
        if (entity == null) return false;
        m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed);
        this.targetEntity = entity;
        return true;
    }

    public void m_26569_() {
        if (targetEntity != null) m_5624_(targetEntity, speedModifier);
    }

    public boolean m_26571_() {
        return !active;
    }

    public void m_26573_() {
        this.active = false;
        this.targetEntity = null;
    }

    public void m_7638_() {
        if (!active) return;
        // Re-aims at the entity every tick; the game's path keeps its end point.
        if (targetEntity != null) {
            if (!targetEntity.m_6084_()) {
                m_26573_();
                return;
            }
            targetX = targetEntity.m_20185_();
            targetY = targetEntity.m_20186_();
            targetZ = targetEntity.m_20189_();
        }
        double dx = targetX - f_26494_.m_20185_();
        double dz = targetZ - f_26494_.m_20189_();
        double reach = Math.max(0.5D, f_26494_.m_20205_());
        if (dx * dx + dz * dz <= reach * reach) {
            m_26573_();
            return;
        }
        f_26494_.m_21566_().m_6849_(targetX, targetY, targetZ, speedModifier);
    }
}
