/*
 * A physics-free hunter, driven on the server, that chases one player through a repeating 180-tick
 * cycle of cruise, windup and lunge, and strikes during the lunge. Each tick looks the prey up by
 * UUID. If hunting stops being allowed, the synced FADE counter starts rising and the entity
 * drifts upward and vanishes. Only the prey UUID is saved, so fade and the attack cooldown restart
 * at zero after a reload.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.DivineImmortalityEvents;
import com.dramenix.noeabosses.V095ServerPolicySnapshot;
import com.dramenix.noeabosses.VoidPredatorRules;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class VoidPredatorEntity extends Entity {
    /**
     * Synced so clients can read the fade progress; zero means the entity is still hunting.
     */
    private static final EntityDataAccessor<Integer> FADE =
            SynchedEntityData.m_135353_(VoidPredatorEntity.class, EntityDataSerializers.f_135028_);
    private UUID prey;
    private int attack;

    public VoidPredatorEntity(EntityType<? extends VoidPredatorEntity> type, Level level) {
        super(type, level);
        f_19794_ = true;
        f_19811_ = true;
        m_20242_(true);
        m_20331_(true);
    }

    public void hunt(ServerPlayer p) { prey = p.m_20148_(); }
    public UUID prey() { return prey; }
    public int fade() { return f_19804_.m_135370_(FADE); }

    @Override protected void m_8097_() { f_19804_.m_135372_(FADE, 0); }
    @Override protected void m_6088_() { }
    @Override protected void m_7378_(CompoundTag t) {
        if (t.m_128403_("Prey")) prey = t.m_128342_("Prey");
    }
    @Override protected void m_7380_(CompoundTag t) {
        if (prey != null) t.m_128362_("Prey", prey);
    }
    @Override public boolean m_142391_() { return false; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        ServerPlayer p = prey == null ? null : sl.m_7654_().m_6846_().m_11259_(prey);
        // Once fade is above zero this branch is always taken, so fading cannot be undone. The
        // entity rises 0.45 per tick and is discarded when fade passes 40, which is 41 ticks after
        // the fade began.
        if (fade() > 0 || !V095ServerPolicySnapshot.current().deepSpaceEnabled() || p == null || !p.m_6084_() || p.m_7500_() || p.m_5833_() || p.m_284548_() != sl || !VoidPredatorRules.deadZone(p.m_20186_())) {
            f_19804_.m_135381_(FADE, fade() + 1);
            m_146884_(m_20182_().m_82520_(0.0, 0.45, 0.0));
            if (fade() > 40) m_146870_();
            return;
        }
        // Hard limits: the entity is discarded when older than 3600 ticks or farther than 512
        // blocks away, since 262144 is 512 squared.
        if (f_19797_ > 3600 || m_20280_(p) > 262_144.0) {
            m_146870_();
            return;
        }

        Vec3 want = p.m_20182_().m_82520_(0, 2.0, 0).m_82546_(m_20182_());
        double dist = want.m_82553_();
        double angle = Math.atan2(-want.f_82479_, want.f_82481_);
        m_146922_((float)Math.toDegrees(angle));
        int cycle = f_19797_ % 180;
        // Ticks 0 to 124 cruise at 1.0, ticks 125 to 149 creep at 0.16 as a windup cued by the
        // sound, and ticks 150 to 179 lunge at 2.7.
        double advance = cycle < 125 ? 1.0 : cycle < 150 ? 0.16 : 2.7;
        if (cycle == 125) sl.m_5594_(null, m_20183_(), SoundEvents.f_215772_, SoundSource.HOSTILE, 4F, 0.45F);
        Vec3 destination = want.m_82541_().m_82490_(advance);
        // Velocity blends 82 percent of the old value with 18 percent of the target. From rest,
        // the first lunge tick therefore moves 0.486, and the speed settles toward the phase
        // speed.
        m_20256_(m_20184_().m_82490_(0.82).m_82549_(destination.m_82490_(0.18)));
        m_146884_(m_20182_().m_82549_(m_20184_()));
        if (attack > 0) attack--;
        // The 80-tick cooldown is longer than the 30-tick lunge window, so at most one strike
        // lands per cycle.
        if (dist < 24.0 && cycle >= 150 && attack == 0) {
            attack = 80;
            DivineImmortalityEvents.forceCosmicDeath(p);
            // Players below Y 0 are lifted upward and others are pushed down, on top of a shove
            // along the chase direction.
            double lift = p.m_20186_() < 0 ? 1.2 : -1.2;
            p.m_20256_(p.m_20184_().m_82549_(want.m_82541_().m_82490_(1.30)).m_82520_(0, lift, 0));
            // Flags the changed velocity to be sent to the player's client.
            p.f_19864_ = true;
            sl.m_5594_(null, p.m_20183_(), SoundEvents.f_12228_, SoundSource.HOSTILE, 3F, 0.40F);
        }
    }

    /**
     * The culling box is grown by 55 blocks so clients keep rendering the entity from farther
     * away.
     */
    @Override public AABB m_6921_() { return m_20191_().m_82400_(55.0); }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
