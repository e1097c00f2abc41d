// Stand-in for Forge's capability holder (of entities and chunks here): gathers providers from AttachCapabilitiesEvent, asks them in turn, and saves and loads the serializable ones under their keys.
package net.minecraftforge.common.capabilities;

import java.util.LinkedHashMap;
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

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    /** Posts AttachCapabilitiesEvent for this object once, on first use. */
    private void gatherCapabilities() {
        if (providers != null) return;
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, self());
        MinecraftForge.EVENT_BUS.post(event);
        providers = new LinkedHashMap<>(event.getCapabilities());
    }

    /** The object the capabilities are attached to: this, or the owner a composed holder stands for. */
    @SuppressWarnings("unchecked")
    protected B self() {
        return (B) this;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        gatherCapabilities();
        for (ICapabilityProvider provider : providers.values()) {
            LazyOptional<T> answer = provider.getCapability(capability, side);
            if (answer.isPresent()) return answer;
        }
        return LazyOptional.empty();
    }

    /** Each serializable provider's state under its key, as its owner saves it ("ForgeCaps"). */
    public CompoundTag serializeCaps() {
        gatherCapabilities();
        CompoundTag caps = new CompoundTag();
        providers.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable) caps.m_128365_(key.toString(), serializable.serializeNBT());
        });
        return caps;
    }

    /** Gives each serializable provider back the state saved under its key. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void deserializeCaps(CompoundTag caps) {
        gatherCapabilities();
        providers.forEach((key, provider) -> {
            Tag saved = caps.m_128423_(key.toString());
            if (saved != null && provider instanceof INBTSerializable serializable) serializable.deserializeNBT(saved);
        });
    }
}
