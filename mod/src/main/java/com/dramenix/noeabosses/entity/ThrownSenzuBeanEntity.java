/*
 * A thrown senzu bean that, on the server, places one bean into a legal player's inventory or,
 * failing that, drops it as an item. Entity hits are checked through
 * V090CombatRules.legalBeanRecipient. Block hits, a thrower who is not a player, and expiry all
 * fall to terminalDrop, which drops one bean. The delivered flag makes each ending happen once,
 * and it survives saving along with the expiry time.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.V090CombatRules;
import com.dramenix.noeabosses.V090Config;
import com.dramenix.noeabosses.V090Entities;
import com.dragonminez.common.init.MainItems;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public final class ThrownSenzuBeanEntity extends ThrowableItemProjectile {
    /**
     * True once a bean has been handed over or dropped. The entity-hit path and terminalDrop both
     * check it, so one throw never yields two beans.
     */
    private boolean delivered;
    private long expiresAt;

    public ThrownSenzuBeanEntity(EntityType<? extends ThrownSenzuBeanEntity> type, Level level) {
        super(type, level);
    }

    public ThrownSenzuBeanEntity(Level level, LivingEntity thrower) {
        super(V090Entities.THROWN_SENZU_BEAN.get(), thrower, level);
    }

    @Override protected Item m_7881_() { return MainItems.SENZU_BEAN.get(); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || delivered || m_213877_()) {
            return;
        }
        long now = serverTime();
        // Lifetime comes from config and is counted on the overworld clock. A setting of 100 read
        // at game time 2000 gives a deadline of 2100.
        if (expiresAt <= 0L) {
            expiresAt = now + V090Config.THROWN_BEAN_LIFETIME_TICKS.get();
        }
        if (now >= expiresAt) {
            terminalDrop();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (m_9236_().f_46443_ || delivered) {
            return;
        }
        // Only players can receive; a hit on any other entity is ignored and the bean flies on.
        if (!(result.m_82443_() instanceof ServerPlayer target)) {
            return;
        }
        ServerPlayer source = m_19749_() instanceof ServerPlayer player ? player : null;
        // Without a player thrower there is nobody to check legality against, so the bean is
        // simply dropped.
        if (source == null) {
            terminalDrop();
            return;
        }
        // An illegal recipient is skipped without dropping or discarding, so the bean continues
        // past that player.
        if (!V090CombatRules.legalBeanRecipient(source, target)) {
            return;
        }
        ItemStack beans = new ItemStack(MainItems.SENZU_BEAN.get());
        delivered = true;
        // If the inventory cannot take the bean it is dropped at the projectile's position
        // instead.
        if (!target.m_150109_().m_36054_(beans)) {
            dropStack(beans);
        }
        m_9236_().m_7605_(this, (byte)3);
        m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        if (!m_9236_().f_46443_) {
            terminalDrop();
        }
    }

    private void terminalDrop() {
        // Also guards against running after the entity-hit path has already delivered and
        // discarded.
        if (delivered || m_9236_().f_46443_ || m_213877_()) {
            return;
        }
        delivered = true;
        dropStack(new ItemStack(MainItems.SENZU_BEAN.get()));
        m_9236_().m_7605_(this, (byte)3);
        m_146870_();
    }

    private void dropStack(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        ItemEntity entity = new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack);
        // The dropped item gets a 20-tick pickup delay and, when an owner is known, that owner's
        // UUID.
        entity.m_32010_(20);
        UUID owner = m_19749_() == null ? null : m_19749_().m_20148_();
        if (owner != null) entity.m_32052_(owner);
        m_9236_().m_7967_(entity);
    }

    @Override public boolean m_6072_() { return false; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("delivered", delivered);
        tag.m_128356_("expiresAt", Math.max(0L, expiresAt));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        delivered = tag.m_128471_("delivered");
        expiresAt = Math.max(0L, tag.m_128454_("expiresAt"));
    }

    private long serverTime() {
        if (m_9236_() instanceof ServerLevel serverLevel) return serverLevel.m_7654_().m_129783_().m_46467_();
        return m_9236_().m_46467_();
    }
}
