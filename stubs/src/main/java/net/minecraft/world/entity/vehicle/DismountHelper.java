// Stand-in for Minecraft's dismount helper: where an entity type can stand at a block position.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DismountHelper {
    private DismountHelper() {
    }

    // The spot at pos, standing on the block below, when that block has a collision shape and the type's box fits there; else null.
    public static Vec3 m_38441_(EntityType<?> type, Level level, BlockPos pos, boolean checkDangerous) {
        BlockPos below = pos.m_7495_();
        if (level.m_8055_(below).m_60812_(level, below).m_83281_()) return null;
        Vec3 at = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        double half = type.m_20678_() / 2.0D;
        AABB box = new AABB(at.f_82479_ - half, at.f_82480_, at.f_82481_ - half, at.f_82479_ + half, at.f_82480_ + type.m_20679_(), at.f_82481_ + half);
        return level.m_45756_(null, box) ? at : null;
    }
}
