// Stand-in for Minecraft's damage source factory: builds sources of the vanilla damage types.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> holders = new ConcurrentHashMap<>();

    /**
     * Takes its holders from DamageTypes.bootstrap, not from a registry access.
     */
    public DamageSources() {
        DamageTypes.bootstrap((key, type) -> holders.put(key, new Holder.Reference<>(key, type)));
    }

    public DamageSource m_269079_(ResourceKey<DamageType> key) {
        return new DamageSource(holder(key));
    }

    public DamageSource m_269298_(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity) {
        return new DamageSource(holder(key), directEntity, causingEntity);
    }

    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        // An unknown key gets a new type named after its path, whereas Minecraft throws for keys
        // missing from its registry.
        return holders.computeIfAbsent(key, k -> new Holder.Reference<>(k, new DamageType(k.m_135782_().m_135815_())));
    }

    public DamageSource m_269075_(Player player) {
        return m_269298_(DamageTypes.f_268464_, player, player);
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return m_269298_(DamageTypes.f_268566_, mob, mob);
    }

    public DamageSource m_269341_() {
        return m_269079_(DamageTypes.f_268724_);
    }

    public DamageSource m_287172_() {
        return m_269079_(DamageTypes.f_286979_);
    }

    public DamageSource m_269264_() {
        return m_269079_(DamageTypes.f_268565_);
    }

    public DamageSource m_269425_() {
        return m_269079_(DamageTypes.f_268515_);
    }

    public DamageSource m_269549_() {
        return m_269079_(DamageTypes.f_268468_);
    }
}
