// Stand-in for Minecraft's VoxelShape: a block shape kept as boxes in block-local units
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** toAabbs */
    public List<AABB> m_83299_() {
        return boxes;
    }

    /** isEmpty */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** max(Y): the top of the shape, or 0 for an empty one */
    public double topY() {
        double top = 0.0D;
        for (AABB box : boxes) {
            top = Math.max(top, box.f_82292_);
        }
        return top;
    }
}
