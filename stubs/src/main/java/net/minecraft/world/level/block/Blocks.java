// Stand-in for Minecraft's vanilla blocks: the ones the mod names, each of the kind whose properties the mod sets (air, water and lava, leaves, stairs, rods, hives, cactus, wheat's crop), the rest plain solid blocks; air, water, lava and the surface materials the mod names are also in the block registry by name, and in the block tags the mod checks.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;

/**
 * Holds vanilla blocks as fields, as Minecraft's Blocks does, but most are plain Block instances
 * whose only setting is hardness 1.5, whatever kind Minecraft has there; only a few get their own
 * kind (liquid, leaves, crop, cactus, stairs, rod, beehive). The static block puts just ten of the
 * fields into the block registry by name, while Minecraft registers every block. Each name in
 * NAMED gets a new plain block that is reachable only through the registry, and the names ending
 * in _glass also get m_60955_. Tags are filled from the short fixed lists in the static block,
 * with fewer members than Minecraft's tag data. tag looks each name up in the registry, so
 * register must run first, as the static block orders it. No block state is added to the state id
 * map here, unlike Minecraft's static initialiser, which adds each state of each registered block.
 */
public final class Blocks {
    public static final Block f_49990_ = new LiquidBlock(() -> Fluids.f_76193_, BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F).m_222994_().m_278788_().m_280170_().m_278166_(PushReaction.DESTROY));
    public static final Block f_49991_ = new LiquidBlock(() -> Fluids.f_76195_, BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F).m_222994_().m_278788_().m_280170_().m_278166_(PushReaction.DESTROY).m_60953_(state -> 15));
    public static final Block f_49992_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_49993_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_49994_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_49995_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_49996_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_49997_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_49999_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50000_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50003_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50004_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50016_ = new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_222994_().m_280658_().m_280170_());
    public static final Block f_50034_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50035_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50050_ = new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F).m_60955_());
    public static final Block f_50051_ = new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F).m_60955_());
    public static final Block f_50055_ = new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F).m_60955_());
    public static final Block f_50059_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50062_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50069_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50073_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50074_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50075_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50080_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50087_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50089_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50092_ = new CropBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60977_());
    public static final Block f_50111_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50125_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50126_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50127_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50128_ = new CactusBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.4F));
    public static final Block f_50129_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50130_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50137_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50138_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50141_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50173_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50180_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50181_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50182_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50195_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50203_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50259_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50264_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50283_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50284_ = new StairBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.8F));
    public static final Block f_50297_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50301_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50306_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50333_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50352_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50354_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50359_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50360_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50374_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50375_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50386_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50394_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50440_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50441_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50443_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50449_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50450_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50469_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50472_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50489_ = new RodBlock(BlockBehaviour.Properties.m_284310_().m_60955_().m_60953_(state -> 14)) {
        };
    public static final Block f_50492_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50493_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50497_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50498_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50500_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50542_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50544_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50546_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50568_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50584_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50585_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50586_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50587_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50588_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50599_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50652_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50690_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50699_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50701_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50717_ = new BeehiveBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F));
    public static final Block f_50719_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50720_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50723_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50729_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50730_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50735_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50737_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_50752_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_152470_ = new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F).m_60955_());
    public static final Block f_152471_ = new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F).m_60955_());
    public static final Block f_152490_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_152496_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_152497_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_152499_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_152505_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_152537_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_152544_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_152550_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_152555_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_152559_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_152593_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_220864_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_271115_ = new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F).m_60955_());
    public static final Block f_271170_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));
    public static final Block f_271445_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.5F));

    /** The vanilla blocks the mod looks up by name in the block registry (air, water, lava, the ground's and the schematics' blocks above), and the surface materials it names. */
    private static final String[] NAMED = {
            "sand", "red_sand", "snow_block", "packed_ice", "mycelium",
            "basalt", "blackstone", "end_stone", "terracotta", "red_sandstone", "light_gray_concrete",
            "gray_concrete", "calcite", "pink_concrete", "magenta_concrete", "slime_block", "honey_block",
            "honeycomb_block", "iron_block", "magma_block", "amethyst_block", "obsidian", "soul_soil",
            "moss_block", "purpur_block", "yellow_terracotta", "red_terracotta", "blue_ice", "cyan_stained_glass",
            "blue_stained_glass", "purple_stained_glass", "magenta_stained_glass", "pink_stained_glass", "orange_stained_glass"
    };

    static {
        register("air", f_50016_);
        register("water", f_49990_);
        register("lava", f_49991_);
        register("stone", f_50069_);
        register("dirt", f_50493_);
        register("grass_block", f_50440_);
        register("bedrock", f_50752_);
        register("glowstone", f_50141_);
        register("wheat", f_50092_);
        register("sea_lantern", f_50386_);
        for (String name : NAMED) {
            BlockBehaviour.Properties properties = BlockBehaviour.Properties.m_284310_().m_60978_(1.5F);
            register(name, new Block(name.endsWith("_glass") ? properties.m_60955_() : properties));
        }
        // Vanilla's tag data for the block tags the mod checks: dirt, sand, the overworld's base stone, terracotta.
        tag(BlockTags.f_144274_, "grass_block", "dirt", "mycelium", "moss_block");
        tag(BlockTags.f_13029_, "sand", "red_sand");
        tag(BlockTags.f_13061_, "stone");
        tag(BlockTags.f_198156_, "terracotta", "yellow_terracotta", "red_terracotta");
    }

    private static void tag(TagKey<Block> tag, String... names) {
        for (String name : names) BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(name)).tags.add(tag);
    }

    private static void register(String name, Block block) {
        Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation(name), block);
    }

    private Blocks() {
    }
}
