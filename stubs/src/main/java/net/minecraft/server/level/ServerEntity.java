// Stand-in for Minecraft's server-side entity tracker entry: the entity it tracks and how many ticks lie between the updates it sends.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final ServerLevel f_8509_;
    private final Entity f_8510_;
    private final int f_8511_;

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval) {
        this.f_8509_ = level;
        this.f_8510_ = entity;
        this.f_8511_ = updateInterval;
    }
}
