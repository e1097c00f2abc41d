// Stand-in for Forge's teleporter: decides where an entity lands when it changes dimension.
package net.minecraftforge.common.util;

import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.PortalInfo;

public interface ITeleporter {
    default Entity placeEntity(Entity entity, ServerLevel currentLevel, ServerLevel destLevel, float yaw,
            Function<Boolean, Entity> repositionEntity) {
        return repositionEntity.apply(true);
    }

    /**
     * Always the game's portal search; Forge's default leaves custom teleporters' entities in
     * place.
     */
    default PortalInfo getPortalInfo(Entity entity, ServerLevel destLevel,
            Function<ServerLevel, PortalInfo> defaultPortalInfo) {
        return defaultPortalInfo.apply(destLevel);
    }

    default boolean playTeleportSound(ServerPlayer player, ServerLevel sourceLevel, ServerLevel destLevel) {
        return true;
    }
}
