// Stand-in for the host mod's wish request: the player asks the nearby dragon of a type for a wish, which it grants once
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class GrantWishC2S {
    private final String dragonType;
    private final String wish;

    public GrantWishC2S(String dragonType, String wish) {
        this.dragonType = dragonType;
        this.wish = wish;
    }

    public GrantWishC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130277_(), buffer.m_130277_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(this.dragonType);
        buffer.m_130070_(this.wish);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            DragonWishEntity dragon = null;
            for (DragonWishEntity nearby : player.m_9236_().m_45976_(DragonWishEntity.class, player.m_20191_().m_82400_(64.0D))) {
                if (!nearby.hasGrantedWish() && nearby.getDragonType().equals(this.dragonType)) dragon = nearby;
            }
            Wish granted = WishManager.createWish(this.wish);
            if (dragon == null || granted == null) return;
            granted.grant(player);
            dragon.setGrantedWish(true);
        });
        context.get().setPacketHandled(true);
    }
}
