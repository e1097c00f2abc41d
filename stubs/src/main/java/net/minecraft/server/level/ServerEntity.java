// Stand-in for Minecraft's server-side entity tracker entry: the entity it tracks, how many ticks lie between the updates it sends, and where they go.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final ServerLevel f_8509_;
    private final Entity f_8510_;
    private final int f_8511_;
    private final Consumer<Entity> f_8512_;
    private int f_8521_;

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, Consumer<Entity> broadcast) {
        this.f_8509_ = level;
        this.f_8510_ = entity;
        this.f_8511_ = updateInterval;
        this.f_8512_ = broadcast;
    }

    /** sendChanges: every updateInterval ticks, or at once when the entity was pushed or its synched data changed, its movement and data go to the players tracking it. */
    public void m_8533_() {
        if (f_8521_ % f_8511_ == 0 || f_8510_.f_19812_ || f_8510_.m_20088_().m_135352_()) {
            f_8512_.accept(f_8510_);
            f_8510_.f_19812_ = false;
        }
        f_8521_++;
    }
}
