/*
 * A stationary helper NPC with looking-only goals. On the server, a main-hand interaction hands
 * the player to FusionExpertService.openFromExpert. Each server-side m_8119_ call zeroes motion
 * and re-applies the fixed aqua, bold literal name, with damage callbacks rejecting every source.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.FusionExpertService;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FusionExpertBulmaEntity extends PathfinderMob {
   public FusionExpertBulmaEntity(EntityType<? extends FusionExpertBulmaEntity> type, Level level) {
      super((EntityType)type, level);
      this.m_21530_();
      this.m_20331_(true);
   }

   /**
    * Only looking goals are registered: it watches players within 16 blocks, otherwise it looks
    * around at random.
    */
   protected void m_8099_() {
      this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 16.0F));
      this.f_21345_.m_25352_(2, new RandomLookAroundGoal(this));
   }

   public void m_8119_() {
      super.m_8119_();
      this.m_20256_(Vec3.f_82478_);
      if (!this.m_9236_().f_46443_) {
         this.m_20331_(true);
         this.m_6593_(Component.m_237113_("Fusion Expert Bulma").m_130944_(new ChatFormatting[]{ChatFormatting.AQUA, ChatFormatting.BOLD}));
         this.m_20340_(true);
      }
   }

   /**
    * Only the main hand triggers the service; the off hand returns PASS, so a single click does
    * not open it twice.
    */
   public InteractionResult m_6071_(Player player, InteractionHand hand) {
      if (hand != InteractionHand.MAIN_HAND) {
         return InteractionResult.PASS;
      } else {
         if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
            FusionExpertService.openFromExpert(serverPlayer, this);
         }

         return InteractionResult.m_19078_(this.m_9236_().f_46443_);
      }
   }

   /**
    * m_6469_ reports false and m_6673_ true for any DamageSource.
    */
   public boolean m_6469_(DamageSource source, float amount) {
      return false;
   }

   public boolean m_6673_(DamageSource source) {
      return true;
   }

   public boolean m_6094_() {
      return false;
   }

   public boolean m_6785_(double distance) {
      return false;
   }
}
