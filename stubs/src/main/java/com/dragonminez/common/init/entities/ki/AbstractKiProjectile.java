// Stand-in for the host mod's ki projectile: technique id, kind, size, owner, armour penetration and block destruction; a fired one flies along its motion
package com.dragonminez.common.init.entities.ki;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AbstractKiProjectile extends Projectile {
    public enum KiType {
        SMALL_BALL, MEDIUM_BALL, GIANT_BALL, WAVE, BEAM, EXPLOSION, DISK, BARRIER
    }

    private String techniqueId = "";
    private KiType kiType;
    private float size = 1.0F;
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

    /** A fired projectile flies straight along its motion, and is gone once it has flown for ten seconds. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 motion = m_20184_();
        if (motion.m_82556_() < 1.0E-8D) return;
        m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
        if (++this.flightTicks > 200) m_146870_();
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
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.techniqueId = tag.m_128461_("TechniqueId");
        if (tag.m_128441_("Size")) this.size = tag.m_128457_("Size");
    }
}
