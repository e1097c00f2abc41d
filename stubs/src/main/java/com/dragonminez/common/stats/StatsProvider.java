// Stand-in for the host mod's stats provider: the StatsData capability attached to each player, saved with the player and read back
package com.dragonminez.common.stats;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

public class StatsProvider implements ICapabilitySerializable<CompoundTag> {
    private final StatsData data;

    public StatsProvider(Player player) {
        this.data = new StatsData(player);
    }

    public static <T> LazyOptional<T> get(Capability<T> capability, Entity entity) {
        if (capability != StatsCapability.INSTANCE || !(entity instanceof Player player)) return LazyOptional.empty();
        return player.getCapability(capability);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        return capability == StatsCapability.INSTANCE ? LazyOptional.of(() -> (T) data) : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        return data.save();
    }

    @Override
    public void deserializeNBT(CompoundTag saved) {
        data.load(saved);
    }
}
