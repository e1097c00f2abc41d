// Stand-in for Minecraft's sheep: keeps its wool colour.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private DyeColor color = DyeColor.WHITE;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    /**
     * Plain field, not the game's synced entity data.
     */
    public void m_29855_(DyeColor color) {
        this.color = color;
    }
}
