/*
 * A short-lived projectile thrown by a player that carries a synced RGB colour. On the server,
 * each m_8119_ call first re-checks the owner and discards the goo if the owner no longer
 * qualifies. On the client, each call only draws a dust particle in the goo's colour. A hit is
 * handled once, guarded by spent: a struck living entity is passed to MajinGooService.hit, then a
 * sound plays and the goo is removed. Colour, spent and age are saved, so a reloaded goo keeps its
 * remaining lifetime.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.DeepSpaceEntities;
import com.dramenix.noeabosses.MajinAbsorptionService;
import com.dramenix.noeabosses.MajinGooService;
import com.dramenix.noeabosses.V1Config;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3f;

public final class MajinGooEntity extends ThrowableProjectile {
    /**
     * Synced so the client-side particle code reads the colour set on the server; the default is
     * the value registered in m_8097_.
     */
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.m_135353_(MajinGooEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Set by the first hit handled and checked in both m_6532_ and m_8119_, so a goo never applies
     * its effect twice.
     */
    private boolean spent;

    public MajinGooEntity(EntityType<? extends MajinGooEntity> type, Level level) {
        super(type, level);
    }

    public MajinGooEntity(Level level, LivingEntity owner) {
        super(DeepSpaceEntities.MAJIN_GOO.get(), owner, level);
    }

    @Override
    protected void m_8097_() { this.f_19804_.m_135372_(COLOR, 0x00ED91BF); }
    public int color() { return this.f_19804_.m_135370_(COLOR); }
    /**
     * Drops the top byte so only 24-bit RGB is stored, e.g. 0xFF123456 becomes 0x123456.
     */
    public void setColor(int value) { this.f_19804_.m_135381_(COLOR, value & 0x00FFFFFF); }

    @Override protected float m_7139_() { return 0.006F; }
    @Override public boolean m_6072_() { return false; }

    @Override
    public void m_8119_() {
        // Server side: the goo vanishes once its owner is no longer a living Majin player with absorption enabled
        if (!this.m_9236_().f_46443_ &&
                (!(this.m_19749_() instanceof ServerPlayer owner) ||
                !V1Config.value(V1Config.ABSORPTION) ||
                !owner.m_6084_() ||
                owner.m_5833_() ||
                !MajinAbsorptionService.isMajin(StatsProvider.get(StatsCapability.INSTANCE, owner).orElse(null)))) {
            this.m_146870_();
            return;
        }

        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            // Splits the colour into channels scaled to 0..1, e.g. 0xFF8000 gives 1.0, about 0.502
            // and 0.0. The client returns after this, so the lifetime checks below run only on the
            // server.
            int c = color();
            this.m_9236_().m_7106_(new DustParticleOptions(new Vector3f(
                            ((c >> 16) & 0xFF) / 255.0F,
                            ((c >> 8) & 0xFF) / 255.0F,
                            (c & 0xFF) / 255.0F),
                            0.65F),
                    this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
            return;
        }
        // Lifetime cap: once the age counter passes 28 the goo is discarded even without a hit,
        // and it is also discarded if the owner is gone or not alive.
        if (this.f_19797_ > 28 || this.spent || this.m_19749_() == null || !this.m_19749_().m_6084_()) this.m_146870_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        if (this.m_9236_().f_46443_ || this.spent) return;
        // Marked before the service call, so any later hit result on this goo returns at the guard
        // above.
        this.spent = true;
        // Only an entity hit on a living target with a ServerPlayer owner applies the goo; block
        // hits go straight to the sound and removal.
        if (result instanceof EntityHitResult e &&
                this.m_19749_() instanceof ServerPlayer p &&
                e.m_82443_() instanceof LivingEntity target) {
            MajinGooService.hit(p, target, this);
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12388_, SoundSource.PLAYERS, 0.8F, 0.7F);
        this.m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("GooColor", color());
        tag.m_128379_("Spent", spent);
        // Age is stored so the limit of 28 in m_8119_ resumes from where it stopped instead of
        // restarting after a reload.
        tag.m_128405_("Age", this.f_19797_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Goes through setColor, so a saved value is masked to 24 bits again.
        setColor(tag.m_128451_("GooColor"));
        spent = tag.m_128471_("Spent");
        this.f_19797_ = tag.m_128451_("Age");
    }
}
