// Stand-in for Minecraft's damage source: its damage type, the direct entity and the causing entity.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

/**
 * Keeps no source position and cannot test damage type tags, both of which Minecraft's
 * DamageSource supports.
 */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    public Entity m_7639_() {
        return causingEntity;
    }

    public Entity m_7640_() {
        return directEntity;
    }

    public Holder<DamageType> m_269150_() {
        return type;
    }

    public String m_19385_() {
        return type.m_203334_().f_268677_();
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.m_203565_(key);
    }

    public boolean is(ResourceKey<DamageType> key) {
        return m_276093_(key);
    }

    @Override
    public String toString() {
        return "DamageSource (" + m_19385_() + ")";
    }
}
