// Stand-in for the host mod's wish screen message: the dragon a player spoke to opens its wish screen on that player's client
package com.dragonminez.common.network.S2C;

import com.dragonminez.client.gui.WishScreen;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class OpenWishScreenS2C {
    private final String dragonType;

    public OpenWishScreenS2C(String dragonType) {
        this.dragonType = dragonType;
    }

    public OpenWishScreenS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130277_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(this.dragonType);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> Minecraft.m_91087_().m_91152_(new WishScreen(this.dragonType)));
        context.get().setPacketHandled(true);
    }
}
