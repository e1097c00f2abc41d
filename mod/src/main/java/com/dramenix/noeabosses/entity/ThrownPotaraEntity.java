/*
 * A thrown Potara projectile. On the server it hands a living target to ForcePotaraService and
 * then removes itself, while striking a block or outliving its timer just removes it. Every
 * removal goes through finish, which broadcasts an entity event and then discards. The terminal
 * flag and the expiry time are both saved, so a reloaded projectile keeps its deadline.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.ForcePotaraService;
import com.dramenix.noeabosses.V090Entities;
import com.dragonminez.common.init.MainItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public final class ThrownPotaraEntity extends ThrowableItemProjectile {
    /**
     * Set once the projectile is spent, and the tick and entity-hit paths stop on it. finish
     * checks only removal, so setting this early does not block the discard.
     */
    private boolean terminal;
    /**
     * Absolute overworld game time of expiry; zero or less means the deadline is not yet armed.
     */
    private long expiresAt;

    public ThrownPotaraEntity(EntityType<? extends ThrownPotaraEntity> type, Level level) { super(type, level); }

    public ThrownPotaraEntity(Level level, LivingEntity owner, ItemStack display) {
        super(V090Entities.THROWN_POTARA.get(), owner, level);
        ItemStack copy = display.m_41777_();
        // The displayed stack is forced to a count of one whatever the caller passed.
        copy.m_41764_(1);
        m_37446_(copy);
    }

    @Override protected Item m_7881_() { return MainItems.POTHALA_LEFT.get(); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || terminal || m_213877_()) {
            return;
        }
        long now = serverTime();
        // Armed on the first server tick. At game time 1000 the deadline becomes 1080, and finish
        // runs on the tick the clock reaches it.
        if (expiresAt <= 0L) expiresAt = now + 80L;
        if (now >= expiresAt) {
            finish();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        if (m_9236_().f_46443_ || terminal) {
            return;
        }
        // Non-living entities are ignored without calling the parent, so the projectile keeps
        // flying.
        if (!(hit.m_82443_() instanceof LivingEntity target)) {
            return;
        }
        // Marked spent before the service call so any further entity hit is dropped by the guard
        // above.
        terminal = true;
        ForcePotaraService.hit(this, target);
        finish();
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        if (!m_9236_().f_46443_) {
            finish();
        }
    }

    private void finish() {
        if (m_9236_().f_46443_ || m_213877_()) {
            return;
        }
        terminal = true;
        m_9236_().m_7605_(this, (byte)3);
        m_146870_();
    }

    @Override public boolean m_6072_() { return false; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("terminal", terminal);
        tag.m_128356_("expiresAt", Math.max(0L, expiresAt));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        terminal = tag.m_128471_("terminal");
        expiresAt = Math.max(0L, tag.m_128454_("expiresAt"));
    }

    /**
     * Reads the overworld clock when a server is present, so the deadline does not depend on which
     * dimension the projectile is in.
     */
    private long serverTime() {
        if (m_9236_() instanceof ServerLevel serverLevel) {
            return serverLevel.m_7654_().m_129783_().m_46467_();
        }
        return m_9236_().m_46467_();
    }
}
