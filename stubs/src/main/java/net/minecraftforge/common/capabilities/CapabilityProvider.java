// Stand-in for Forge's capability holder of entities, chunks, item stacks (as base class or as field): gathers providers from AttachCapabilitiesEvent and asks them in turn.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class CapabilityProvider<B extends ICapabilityProvider> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private Map<ResourceLocation, ICapabilityProvider> providers;
    private List<Runnable> listeners = new ArrayList<>();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    /** Posts AttachCapabilitiesEvent for this object once, on first use. */
    public final void gatherCapabilities() {
        if (providers != null) return;
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass);
        MinecraftForge.EVENT_BUS.post(event);
        providers = new LinkedHashMap<>(event.getCapabilities());
        listeners = new ArrayList<>(event.getListeners());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        if (!valid) return LazyOptional.empty();
        gatherCapabilities();
        for (ICapabilityProvider provider : providers.values()) {
            LazyOptional<T> answer = provider.getCapability(capability, side);
            if (answer.isPresent()) return answer;
        }
        return LazyOptional.empty();
    }

    /** Writes each serializable provider's state under its name. */
    @SuppressWarnings("unchecked")
    public final CompoundTag serializeCaps() {
        gatherCapabilities();
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> entry : providers.entrySet()) {
            if (entry.getValue() instanceof INBTSerializable<?> serializable) {
                tag.m_128365_(entry.getKey().toString(), ((INBTSerializable<Tag>) serializable).serializeNBT());
            }
        }
        return tag;
    }

    /** Reads back what serializeCaps wrote. */
    @SuppressWarnings("unchecked")
    public final void deserializeCaps(CompoundTag tag) {
        gatherCapabilities();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> entry : providers.entrySet()) {
            String name = entry.getKey().toString();
            if (entry.getValue() instanceof INBTSerializable<?> serializable && tag.m_128441_(name)) {
                ((INBTSerializable<Tag>) serializable).deserializeNBT(tag.m_128423_(name));
            }
        }
    }

    /** Invalidates every provider's optionals, as when the owner is removed. */
    public void invalidateCaps() {
        valid = false;
        listeners.forEach(Runnable::run);
    }

    /** For a class that extends something else: it keeps one of these and hands getCapability to it. */
    public static class AsField<B extends ICapabilityProvider> extends CapabilityProvider<B> {
        public AsField(Class<B> baseClass) {
            super(baseClass);
        }
    }
}
