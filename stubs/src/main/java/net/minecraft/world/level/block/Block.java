// Stand-in for Minecraft's block: its properties, its states and default state, its item, and the Forge block hooks the mod overrides.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.IdMapper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * canEntityDestroy always returns true, where Forge's default refuses the ender dragon and the
 * wither on blocks immune to them; onDestroyedByPlayer only replaces the block with the fluid's
 * state, skipping the player-will-destroy call that Forge's default makes first; and tags come
 * from a plain set that Blocks fills, not from loaded tag data.
 */
public class Block extends BlockBehaviour implements ItemLike {
    /** BLOCK_STATE_REGISTRY: the number each block state goes by in a chunk packet. */
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultBlockState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.m_61101_(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    public static VoxelShape m_49796_(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.m_83048_(minX / 16.0D, minY / 16.0D, minZ / 16.0D, maxX / 16.0D, maxY / 16.0D, maxZ / 16.0D);
    }

    /** The stand-in host has no loot tables, so a block drops nothing unless it says what it drops. */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        return List.of();
    }

    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void m_49959_(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState m_49966_() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    @Override
    public Item m_5456_() {
        return item == null ? net.minecraft.world.item.Items.f_41852_ : item;
    }

    public String m_7705_() {
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(this);
        return key == null ? "block.unregistered" : "block." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
    }

    public net.minecraft.network.chat.MutableComponent m_49954_() {
        return net.minecraft.network.chat.Component.m_237115_(m_7705_());
    }

    public void setItem(Item item) {
        this.item = item;
    }

    /** The block tags this block is in: those of vanilla's tag data that the mod checks, set by Blocks. */
    final Set<TagKey<Block>> tags = new HashSet<>();

    public boolean isIn(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        return level.m_7731_(pos, fluid.m_76188_(), level.f_46443_ ? 11 : 3);
    }

    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return true;
    }

    public PushReaction getPistonPushReaction(BlockState state) {
        return null;
    }
}
