// Stand-in for the host mod's wish dragon: the dragon of one type (its entity id, e.g. shenron) that grants one wish, then is done
package com.dragonminez.common.init.entities.dragon;

import net.minecraft.resources.ResourceLocation;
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
}
