// Stand-in for Minecraft's ray clip request: from, to, which block shape and which fluids stop it, and the entity casting it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 m_45693_() {
        return to;
    }

    public Vec3 m_45702_() {
        return from;
    }

    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.m_60795_()) return Shapes.m_83040_();
        // The entity is never used, and VISUAL and FALLDAMAGE_RESETTING take the outline shape,
        // unlike Minecraft's shape for each type.
        return block == Block.COLLIDER ? state.m_60812_(level, pos) : state.m_60734_().m_5940_(state, level, pos, null);
    }

    boolean fluidCounts(FluidState state) {
        return switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY -> state.m_76170_();
            case ANY -> !state.m_76178_();
            case WATER -> !state.m_76178_() && state.m_76152_().m_6212_(net.minecraft.world.level.material.Fluids.f_76193_);
        };
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
