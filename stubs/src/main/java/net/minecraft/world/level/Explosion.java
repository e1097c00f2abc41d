// Stand-in for Minecraft's explosion: its source, centre, radius and what it breaks; breaking removes the blocks in its sphere that can be blown up and that Forge's detonate listeners leave in.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final BlockInteraction blockInteraction;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    /** explode: works out the blocks it breaks, lets Forge's listeners take some out, then breaks the rest. */
    public void m_46061_() {
        if (level.f_46443_) return;
        List<BlockPos> toBlow = new ArrayList<>();
        if (blockInteraction != BlockInteraction.KEEP) toBlow.addAll(blocksInReach());
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, toBlow));
        for (BlockPos pos : toBlow) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    private List<BlockPos> blocksInReach() {
        List<BlockPos> found = new ArrayList<>();
        int reach = (int) Math.ceil(radius);
        BlockPos center = BlockPos.m_274561_(x, y, z);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_() || state.m_60734_().properties().explosionResistance() >= radius * 5.0F) continue;
                    found.add(pos);
                }
            }
        }
        return found;
    }

    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY
    }
}
