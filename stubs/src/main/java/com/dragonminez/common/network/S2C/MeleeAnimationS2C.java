// Stand-in for the host mod's melee animation message: which entity plays which animation at what speed; the client draws nothing
package com.dragonminez.common.network.S2C;

import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class MeleeAnimationS2C {
    private final int entityId;
    private final String animation;
    private final boolean loop;
    private final float speed;

    public MeleeAnimationS2C(int entityId, String animation, boolean loop, float speed) {
        this.entityId = entityId;
        this.animation = animation;
        this.loop = loop;
        this.speed = speed;
    }

    public MeleeAnimationS2C(FriendlyByteBuf buffer) {
        this(buffer.readInt(), buffer.m_130277_(), buffer.readBoolean(), buffer.readFloat());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeInt(this.entityId);
        buffer.m_130070_(this.animation);
        buffer.writeBoolean(this.loop);
        buffer.writeFloat(this.speed);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().setPacketHandled(true);
    }
}
