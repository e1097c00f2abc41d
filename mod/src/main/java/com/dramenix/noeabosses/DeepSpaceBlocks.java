/*
 * Declares the mod's deferred block and block-entity registries under the noeabosses namespace. It
 * registers the treasure gate and its block entity, the hell exit, formation and river blocks, and
 * seven star-numbered dragon ball displays. All seven displays share one block entity type. Each
 * supplier runs later, when the registry fires, so block lookups inside the block-entity suppliers
 * resolve at that time.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.block.HellExitBlock;
import com.dramenix.noeabosses.block.HellFormationBlock;
import com.dramenix.noeabosses.block.SuperDragonBallDisplayBlock;
import com.dramenix.noeabosses.block.TreasureGateBlock;
import com.dramenix.noeabosses.block.entity.SuperDragonBallDisplayBlockEntity;
import com.dramenix.noeabosses.block.entity.TreasureGateBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DeepSpaceBlocks {
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "noeabosses");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "noeabosses");

    public static final RegistryObject<Block> TREASURE_GATE =
            BLOCKS.register("treasure_gate", TreasureGateBlock::new);
    /**
     * The supplier calls TREASURE_GATE.get() only when block entity types are registered, after
     * blocks exist.
     */
    public static final RegistryObject<BlockEntityType<TreasureGateBlockEntity>>
            TREASURE_GATE_ENTITY = BLOCK_ENTITY_TYPES.register("treasure_gate",
            () -> BlockEntityType.Builder.m_155273_(TreasureGateBlockEntity::new,
                    TREASURE_GATE.get()).m_58966_(null));

    public static final RegistryObject<Block> HELL_EXIT =
            BLOCKS.register("hell_exit", HellExitBlock::new);
    public static final RegistryObject<Block> HELL_FORMATION =
            BLOCKS.register("hell_formation", HellFormationBlock::new);
    public static final RegistryObject<HellRiver.RiverBlock> HELL_RIVER =
            BLOCKS.register("hell_river", HellRiver.RiverBlock::new);

    /**
     * Must be initialized before SUPER_DRAGON_BALL_DISPLAY_ENTITY, since that field's supplier
     * streams this list.
     */
    public static final List<RegistryObject<SuperDragonBallDisplayBlock>> SUPER_DRAGON_BALL_DISPLAYS =
            registerDisplays();
    public static final RegistryObject<BlockEntityType<SuperDragonBallDisplayBlockEntity>>
            SUPER_DRAGON_BALL_DISPLAY_ENTITY = BLOCK_ENTITY_TYPES.register(
            "super_dragon_ball_display",
            () -> BlockEntityType.Builder.m_155273_(SuperDragonBallDisplayBlockEntity::new,
                    SUPER_DRAGON_BALL_DISPLAYS.stream().map(RegistryObject::get)
                            .toArray(Block[]::new)).m_58966_(null));

    private DeepSpaceBlocks() {}

    public static RegistryObject<SuperDragonBallDisplayBlock> display(int star) {
        // Clamps the star into 1..7 before indexing, so 0 returns the first display and 9 returns
        // the seventh.
        return SUPER_DRAGON_BALL_DISPLAYS.get(Math.max(1, Math.min(7, star)) - 1);
    }

    private static List<RegistryObject<SuperDragonBallDisplayBlock>> registerDisplays() {
        List<RegistryObject<SuperDragonBallDisplayBlock>> list = new ArrayList<>();
        for (int star = 1; star <= 7; star++) {
            // Copies the loop counter into an effectively final local, so each lambda captures its
            // own star number.
            int fixed = star;
            list.add(BLOCKS.register("super_dragon_ball_display_" + star,
                    () -> new SuperDragonBallDisplayBlock(fixed)));
        }
        // Returned read-only so the registered list cannot change after class initialization.
        return Collections.unmodifiableList(list);
    }
}
