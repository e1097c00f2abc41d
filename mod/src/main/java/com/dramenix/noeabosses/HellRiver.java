/*
 * Defines a river fluid: a fluid type that allows swimming, drowning, fire extinguishing and
 * boats, and that pathfinding treats as water, plus its still and flowing fluids and its liquid
 * block. TYPE, SOURCE, FLOWING and the block refer to each other only through registry handles,
 * which are resolved when the registered suppliers run. On the client it reuses the vanilla water
 * textures with a tint and a fixed fog color. Both fluids override the same two methods with no-op
 * or constant bodies.
 */
package com.dramenix.noeabosses;

import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Vector3f;

/**
 * The crimson hell river: its fluid type, still and flowing fluids, and liquid block.
 */
public final class HellRiver {

        /**
         * Both registers use the mod namespace "noeabosses"; the type and the still fluid may both
         * be named "hell_river" because they sit in different registries.
         */
        public static final DeferredRegister<FluidType> TYPES =
                        DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "noeabosses");
        public static final DeferredRegister<Fluid> FLUIDS =
                        DeferredRegister.create(ForgeRegistries.FLUIDS, "noeabosses");

        public static final RegistryObject<FluidType> TYPE = TYPES.register("hell_river", () -> new FluidType(
                        FluidType.Properties.create()
                                        .canSwim(true)
                                        .canDrown(true)
                                        .canExtinguish(true)
                                        .supportsBoating(true)
                                        .pathType(BlockPathTypes.WATER)) {
                @Override
                public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
                        // A single extension object supplies every client rendering value for this
                        // type.
                        consumer.accept(new IClientFluidTypeExtensions() {
                                private static final ResourceLocation STILL =
                                                ResourceLocation.fromNamespaceAndPath("minecraft", "block/water_still");
                                private static final ResourceLocation FLOW =
                                                ResourceLocation.fromNamespaceAndPath("minecraft", "block/water_flow");

                                @Override
                                public ResourceLocation getStillTexture() {
                                        return STILL;
                                }

                                @Override
                                public ResourceLocation getFlowingTexture() {
                                        return FLOW;
                                }

                                @Override
                                public int getTintColor() {
                                        // ARGB; the top byte FF makes the tint fully opaque, and
                                        // it is applied over the grey water textures.
                                        return 0xFFD91F48;
                                }

                                // dark crimson fog when submerged
                                @Override
                                public Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level,
                                                int renderDistance, float darkenWorldAmount, Vector3f fogColor) {
                                        // The incoming fogColor is ignored, so the underwater fog
                                        // stays the same whatever the biome, time or render
                                        // distance.
                                        return new Vector3f(0.38F, 0.018F, 0.055F);
                                }
                        });
                }
        });

        public static final RegistryObject<FlowingFluid> SOURCE =
                        FLUIDS.register("hell_river", () -> new ForgeFlowingFluid.Source(properties()) {
                                // inert: does nothing on this tick
                                @Override
                                public void m_6292_(Level level, BlockPos pos, FluidState state) {
                                }

                                // Returns the shared constant Vec3.f_82478_ for every position and
                                // state, so this method's result never varies across the river.
                                @Override
                                public Vec3 m_7000_(BlockGetter level, BlockPos pos, FluidState state) {
                                        return Vec3.f_82478_;
                                }
                        });

        /**
         * Flowing counterpart of SOURCE, with the same two overrides.
         */
        public static final RegistryObject<FlowingFluid> FLOWING =
                        FLUIDS.register("flowing_hell_river", () -> new ForgeFlowingFluid.Flowing(properties()) {
                                @Override
                                public void m_6292_(Level level, BlockPos pos, FluidState state) {
                                }

                                @Override
                                public Vec3 m_7000_(BlockGetter level, BlockPos pos, FluidState state) {
                                        return Vec3.f_82478_;
                                }
                        });

        /**
         * Called once by each fluid's supplier, so each gets its own Properties. SOURCE and
         * FLOWING can be passed here because they are handles that are only read later, not the
         * fluids themselves. The block link ties both fluids to the HELL_RIVER block handle in
         * DeepSpaceBlocks.
         */
        private static ForgeFlowingFluid.Properties properties() {
                return new ForgeFlowingFluid.Properties(TYPE, SOURCE, FLOWING)
                                .block(DeepSpaceBlocks.HELL_RIVER);
        }

        /** The river's liquid block, with water's block properties. */
        public static final class RiverBlock extends LiquidBlock {
                public RiverBlock() {
                        // Passes the SOURCE handle rather than a fluid, so the block can be built
                        // before the fluid registry has resolved it.
                        super(SOURCE, BlockBehaviour.Properties.m_60926_(Blocks.f_49990_));
                }

                @Override
                public ItemStack m_142598_(LevelAccessor level, BlockPos pos, BlockState state) {
                        return ItemStack.f_41583_; // cannot be picked up
                }
        }

        /**
         * Holds only registry constants and nested types, so it is never instantiated.
         */
        private HellRiver() {
        }
}
