// Stand-in for the host mod's wish dragon: the dragon of one type (its entity id, e.g. shenron) that grants one wish, asked on its wish screen, then is done
package com.dragonminez.common.init.entities.dragon;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenWishScreenS2C;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class DragonWishEntity extends Mob {
    private boolean grantedWish;

    public DragonWishEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public String getDragonType() {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(this.m_6095_());
        return id == null ? "" : id.m_135815_();
    }

    public boolean hasGrantedWish() {
        return this.grantedWish;
    }

    public void setGrantedWish(boolean grantedWish) {
        this.grantedWish = grantedWish;
    }

    /** Spoken to, a dragon that has not granted its wish opens its wish screen for the player. */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (this.grantedWish) return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer) NetworkHandler.sendToPlayer(new OpenWishScreenS2C(getDragonType()), serverPlayer);
        return InteractionResult.SUCCESS;
    }
}
