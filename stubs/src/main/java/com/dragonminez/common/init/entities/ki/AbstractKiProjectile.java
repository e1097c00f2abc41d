// Stand-in for the host mod's ki projectile: technique id, kind, size, damage, owner, armour penetration and block destruction; a fired one flies along its motion and hurts the first living entity in its path
package com.dragonminez.common.init.entities.ki;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class AbstractKiProjectile extends Projectile {
    public enum KiType {
        SMALL_BALL, MEDIUM_BALL, GIANT_BALL, WAVE, BEAM, EXPLOSION, DISK, BARRIER
    }

    private String techniqueId = "";
    private KiType kiType;
    private float size = 1.0F;
    protected float damage;
    private int armorPenetration;
    private boolean blockDestructionEnabled;
    private boolean firing;
    private int flightTicks;

    public AbstractKiProjectile(EntityType<? extends Projectile> type, Level level, KiType kiType) {
        super(type, level);
        this.kiType = kiType;
    }

    public String getTechniqueId() {
        return this.techniqueId;
    }

    public void setTechniqueId(String techniqueId) {
        this.techniqueId = techniqueId == null ? "" : techniqueId;
    }

    public KiType getKiType() {
        return this.kiType;
    }

    public float getSize() {
        return this.size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public void setArmorPenetration(int armorPenetration) {
        this.armorPenetration = armorPenetration;
    }

    public void setBlockDestructionEnabled(boolean enabled) {
        this.blockDestructionEnabled = enabled;
    }

    public boolean isFiring() {
        return this.firing;
    }

    protected void setFiring(boolean firing) {
        this.firing = firing;
    }

    /** A fired projectile flies straight along its motion, hits what it meets on the way, and is gone once it has flown for ten seconds. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 motion = m_20184_();
        if (motion.m_82556_() < 1.0E-8D) return;
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(motion);
        if (!m_9236_().f_46443_) {
            for (Entity candidate : m_9236_().m_6249_(this, m_20191_().m_82369_(motion).m_82400_(this.size), this::m_5603_)) {
                if (!candidate.m_20191_().m_82400_(this.size * 0.5D).m_82371_(from, to).isEmpty() && impact(new EntityHitResult(candidate))) break;
            }
            if (m_213877_()) return;
        }
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        if (++this.flightTicks > 200) m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (result.m_82443_() instanceof LivingEntity target) target.m_6469_(m_269291_().m_269298_(DamageTypes.f_268515_, this, m_19749_()), this.damage);
        m_146870_();
    }

    public UUID getOwnerUUID() {
        Entity owner = m_19749_();
        return owner == null ? null : owner.m_20148_();
    }

    public boolean isOwner(ServerPlayer player) {
        return player != null && player.m_20148_().equals(getOwnerUUID());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("TechniqueId", this.techniqueId);
        tag.m_128350_("Size", this.size);
        tag.m_128359_("KiType", this.kiType.name());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.techniqueId = tag.m_128461_("TechniqueId");
        if (tag.m_128441_("Size")) this.size = tag.m_128457_("Size");
        if (tag.m_128441_("KiType")) this.kiType = KiType.valueOf(tag.m_128461_("KiType"));
    }
}
