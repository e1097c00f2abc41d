// Stand-in for Minecraft's shared block state properties: the ones the blocks here use.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final DirectionProperty f_61372_ = DirectionProperty.m_156003_("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    /**
     * Listed north, south, west, east here; Minecraft's horizontal facing runs north, east, south,
     * west.
     */
    public static final DirectionProperty f_61374_ = DirectionProperty.m_156003_("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final BooleanProperty f_61447_ = BooleanProperty.m_61465_("persistent");
    public static final IntegerProperty f_61414_ = IntegerProperty.m_61631_("distance", 1, 7);
    public static final IntegerProperty f_61421_ = IntegerProperty.m_61631_("honey_level", 0, 5);
    public static final EnumProperty<Half> f_61402_ = EnumProperty.m_61587_("half", Half.class);
    public static final IntegerProperty f_61409_ = IntegerProperty.m_61631_("age", 0, 7);

    private BlockStateProperties() {
    }
}
