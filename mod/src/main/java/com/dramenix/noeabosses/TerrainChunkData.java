/*
 * Gives each LevelChunk a mutable CompoundTag that other code reads and edits in place and that is
 * saved and loaded with the chunk, attached as a Forge capability under
 * noeabosses:terrain_completion. attach creates one provider per chunk. get returns that
 * provider's live tag, and serializeNBT and deserializeNBT pass it to and from the chunk save.
 */
package com.dramenix.noeabosses;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.AutoRegisterCapability;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-chunk capability holding saved terrain completion data.
 */
@AutoRegisterCapability
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class TerrainChunkData implements ICapabilitySerializable<CompoundTag> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "terrain_completion");
    private static final Capability<TerrainChunkData> CAPABILITY =
            CapabilityManager.get(new CapabilityToken<>() { });

    private final LazyOptional<TerrainChunkData> capability = LazyOptional.of(() -> this);
    /**
     * deserializeNBT swaps in a new tag object, so a reference taken from get before loading stops
     * tracking the saved data.
     */
    private CompoundTag data = new CompoundTag();

    private TerrainChunkData() { }

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<LevelChunk> event) {
        TerrainChunkData provider = new TerrainChunkData();
        event.addCapability(ID, provider);
        // Ties the LazyOptional to the chunk's invalidation, so cached handles stop resolving to
        // this provider.
        event.addListener(provider.capability::invalidate);
    }

    public static CompoundTag get(LevelChunk chunk) {
        TerrainChunkData data = chunk.getCapability(CAPABILITY)
                .orElseThrow(() -> new IllegalStateException(
                        "Missing terrain completion capability for chunk " + chunk.m_7697_()));
        return data.data;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> requested, Direction side) {
        // Compared by identity: any other capability gets an empty optional, whatever the side.
        return requested == CAPABILITY ? capability.cast() : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        return data.m_6426_();
    }

    @Override
    public void deserializeNBT(CompoundTag saved) {
        data = saved.m_6426_();
    }
}
