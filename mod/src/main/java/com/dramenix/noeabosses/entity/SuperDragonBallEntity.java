/*
 * Keeps a floating, weightless item entity for one of seven numbered collectible orbs, with its
 * star number held in synced data, in the stack's tag and in save data. Each server tick it first
 * discards itself if world saved data already lists that star as collected. It then runs the
 * normal item tick, bobs slowly and offers itself every second tick to the first nearby
 * non-spectator player. Touch goes through the same collect path, which records the star only once
 * the copy fits in the inventory.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.DeepSpaceItems;
import com.dramenix.noeabosses.DeepSpaceSavedData;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public final class SuperDragonBallEntity extends ItemEntity {
    /**
     * Synced star number with a default of 1; getStar clamps reads to 1..7.
     */
    private static final EntityDataAccessor<Integer> STAR =
            SynchedEntityData.m_135353_(SuperDragonBallEntity.class, EntityDataSerializers.f_135028_);

    public SuperDragonBallEntity(EntityType<? extends SuperDragonBallEntity> type, Level level) {
        super((EntityType) type, level);
        // A tagged one-star stack from the start keeps the item non-empty before configureStar
        // runs, since tick and collect stop on an empty stack.
        ItemStack fallbackStack = new ItemStack(DeepSpaceItems.superDragonBall(1));
        fallbackStack.m_41784_().m_128405_("SuperDragonBallStar", 1);
        m_32045_(fallbackStack);
        m_20242_(true); f_19811_ = true; m_149678_();
    }
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(STAR, 1); }

    public void configureStar(int star) {
        // Clamps input, e.g. 0 becomes 1 and 9 becomes 7, so the stack, synced value and
        // persistent copy agree.
        star = Math.max(1, Math.min(7, star));
        ItemStack stack = new ItemStack(DeepSpaceItems.superDragonBall(star));
        stack.m_41784_().m_128405_("SuperDragonBallStar", star);
        m_32045_(stack);
        f_19804_.m_135381_(STAR, star);
        getPersistentData().m_128405_("SuperDragonBallStar", star);
        m_149678_(); m_20242_(true); m_6210_();
    }

    @Override public void m_8119_() {
        if (m_213877_()) {
            return;
        }
        // A copy whose star is already collected is dropped before the item tick, so it can't be
        // collected a second time.
        if (m_9236_() instanceof ServerLevel server
                && DeepSpaceSavedData.get(server).isSuperDragonBallCollected(getStar())) {
            m_146870_();
            return;
        }
        super.m_8119_();
        if (m_213877_() || m_32055_().m_41619_()) {
            return;
        }
        m_20242_(true);
        // Vertical speed is sin(tickCount × 0.08) × 0.002, a bob of at most 0.002 blocks per tick
        // with a period of about 79 ticks.
        m_20334_(0.0D, Math.sin(f_19797_ * 0.08D) * 0.002D, 0.0D);
        if (!m_9236_().f_46443_ && f_19797_ % 2 == 0 && m_9236_() instanceof ServerLevel serverLevel) {
            // Searches the 38-wide hitbox grown by 1.5 blocks per side; only the first player in
            // the list is handed the orb.
            List<ServerPlayer> touching = serverLevel.m_6443_(
                    ServerPlayer.class, m_20191_().m_82400_(1.5D), player -> !player.m_5833_());
            if (!touching.isEmpty()) {
                collect(touching.get(0));
            }
        }
    }

    @Override public void m_6123_(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            collect(serverPlayer);
        }
    }

    private void collect(ServerPlayer player) {
        // Removed or emptied entities, dead players and spectators are ignored, so a second call
        // after a successful collect does nothing.
        if (m_213877_() || m_32055_().m_41619_() || !player.m_6084_() || player.m_5833_()) {
            return;
        }
        int star = getStar();
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(player.m_284548_());
        if (saved.isSuperDragonBallCollected(star)) {
            m_146870_();
            return;
        }

        ItemStack reward = m_32055_().m_41777_();
        reward.m_41764_(1);
        // If the one-count copy doesn't fit, nothing is recorded and the orb stays in the world
        // for a later try.
        if (!player.m_150109_().m_36054_(reward)) {
            return;
        }

        // Marked only after the insert succeeded; the stack is then emptied and the player's
        // inventory and open menu resynced.
        saved.markSuperDragonBallCollected(star);
        m_32045_(ItemStack.f_41583_);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.m_5661_(Component.m_237110_("message.noeabosses.super_dragon_ball.found", star), false);
        if (saved.hasAllSuperDragonBalls()) {
            player.m_5661_(Component.m_237115_("message.noeabosses.super_dragon_ball.all_found"), false);
        }
        // Pitch rises with the star: 0.75 + star × 0.04, so star 1 plays at 0.79 and star 7 at
        // 1.03.
        player.m_284548_().m_5594_(null, m_20183_(), SoundEvents.f_12275_,
                SoundSource.PLAYERS, 1.5F, 0.75F + star * 0.04F);
        m_146870_();
    }

    @Override public EntityDimensions m_6972_(Pose pose) { return EntityDimensions.m_20398_(38.0F, 38.0F); }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_5825_() { return true; }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    @Override public void m_7378_(CompoundTag tag) {
        // Without a stored stack, rebuild one from the star saved on the entity.
        if (!tag.m_128425_("Item", 10)) {
            // Tag type 10 is a compound; a missing NoeaStar reads as 0 and is clamped to 1.
            ItemStack fallback = new ItemStack(DeepSpaceItems.superDragonBall(
                    Math.max(1, Math.min(7, tag.m_128451_("NoeaStar")))));
            fallback.m_41784_().m_128405_("SuperDragonBallStar",
                    Math.max(1, Math.min(7, tag.m_128451_("NoeaStar"))));
            tag.m_128365_("Item", fallback.m_41739_(new CompoundTag()));
        }
        super.m_7378_(tag);
        // NoeaStar wins over the stack's tag, and configureStar then replaces the loaded stack
        // with a fresh one for that star.
        int star = tag.m_128441_("NoeaStar")
                ? tag.m_128451_("NoeaStar")
                : m_32055_().m_41784_().m_128451_("SuperDragonBallStar");
        configureStar(star);
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("NoeaStar", getStar());
    }

    public int getStar() {
        return Math.max(1, Math.min(7, f_19804_.m_135370_(STAR)));
    }
}
