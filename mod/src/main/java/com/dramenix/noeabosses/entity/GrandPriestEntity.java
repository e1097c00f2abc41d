/*
 * A fixed master NPC named "grand_priest". Each server-side m_8119_ call zeroes motion and
 * re-applies flags, and turns it towards a nearby player on every fifth f_19797_ value.
 */
package com.dramenix.noeabosses.entity;

import com.dragonminez.common.init.entities.MastersEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class GrandPriestEntity extends MastersEntity {
   public GrandPriestEntity(EntityType<? extends GrandPriestEntity> type, Level level) {
      super((EntityType)type, level);
      this.masterName = "grand_priest";
   }

   public void m_8119_() {
      super.m_8119_();
      this.m_20256_(Vec3.f_82478_);
      if (!this.m_9236_().f_46443_) {
         this.m_21557_(false);
         this.m_20331_(true);
         // Staggers the player lookup by entity id. For example, id 12 searches only when f_19797_
         // % 5 is 2, so many priests do not all search on the same call.
         if (this.f_19797_ % 5 == Math.floorMod(this.m_19879_(), 5)) {
            Player player = this.m_9236_().m_45930_(this, 20.0);
            if (player != null && !player.m_5833_()) {
               this.m_21563_().m_24960_(player, 30.0F, 30.0F);
            }
         }
      }

   }
}
