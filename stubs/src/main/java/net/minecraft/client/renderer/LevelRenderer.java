// Stand-in for the game's level renderer: keeps its view area, draws nothing
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    private ViewArea f_109469_;
    private int allChangedCount;

    public static int m_109541_(Level level, BlockPos pos) {
        return LightTexture.m_109885_(level.m_45517_(LightLayer.BLOCK, pos), level.m_45517_(LightLayer.SKY, pos));
    }

    public void m_109826_() {
        this.allChangedCount++;
    }

    public ViewArea viewArea() {
        return this.f_109469_;
    }
}
